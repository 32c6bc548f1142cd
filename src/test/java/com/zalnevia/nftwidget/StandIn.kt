package com.zalnevia.nftwidget

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.impl.WorkManagerImpl
import com.zalnevia.nftwidget.data.NftRepository
import com.zalnevia.nftwidget.data.RefreshOutcome
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Wallets of the network stand-in's ledger data (src/test/resources/stubnet/accounts). */
object StandIn {
    /** Holds an image NFT, a metadata NFT, an NFT with no URI and a MAUS NFT (four, two pages). */
    const val HOLDER = "rHdrWa11etHHHHHHHHHHHHHHHHHHHH"
    /** Two image NFTs of one collection, taxon 9 of [SECOND_ISSUER]. */
    const val SECOND = "rSecWa11etSSSSSSSSSSSSSSSSSSSS"
    const val SECOND_ISSUER = "rArtiss6erArtiss6erArtiss6erArt"
    /** One image NFT, no MAUS. */
    const val PLAIN = "rPLainWa11etPPPPPPPPPPPPPPPPPP"
    /** Well formed, but the ledger does not know it. */
    const val UNKNOWN = "rUnknownWa11etUUUUUUUUUUUUUUUU"

    val context: Context get() = RuntimeEnvironment.getApplication()

    fun refresh(widgetId: Int, vararg addresses: String): RefreshOutcome =
        runBlocking { NftRepository.refresh(context, widgetId, addresses.toList()) }

    /**
     * Drops the WorkManager singleton that an earlier test's application started, so that this
     * test's first WorkManager.getInstance initialises it anew through NftWidgetApp, with this
     * test's context.
     */
    fun forgetWorkManager() {
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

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
