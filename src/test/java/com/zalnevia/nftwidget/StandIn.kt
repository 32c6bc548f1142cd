package com.zalnevia.nftwidget

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.zalnevia.nftwidget.data.NftRepository
import com.zalnevia.nftwidget.data.RefreshOutcome
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Wallets of the network stand-in's ledger data (src/test/resources/stubnet/accounts). */
object StandIn {
    /** Holds an image NFT, a metadata NFT, an NFT with no URI and a MAUS NFT (four, two pages). */
    const val HOLDER = "rHdrWa11etHHHHHHHHHHHHHHHHHHHH"
    /** Two image NFTs of one collection. */
    const val SECOND = "rSecWa11etSSSSSSSSSSSSSSSSSSSS"
    /** One image NFT, no MAUS. */
    const val PLAIN = "rPLainWa11etPPPPPPPPPPPPPPPPPP"
    /** Well formed, but the ledger does not know it. */
    const val UNKNOWN = "rUnknownWa11etUUUUUUUUUUUUUUUU"

    val context: Context get() = RuntimeEnvironment.getApplication()

    fun refresh(widgetId: Int, vararg addresses: String): RefreshOutcome =
        runBlocking { NftRepository.refresh(context, widgetId, addresses.toList()) }

    /** Runs the main looper until [done] holds, for work that finishes on other threads. */
    fun waitUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
