/*
 * Drives NftRepository.refresh and the helpers under it against the ledger and gateway files that
 * StandIn names. It checks counts, priority order, image scaling, cache reuse and pruning, and the
 * failure rules for primary and extra wallets. refresh blocks the test thread and writes to Prefs
 * and the image cache under the given widget id, so each test uses its own ids to keep its state
 * apart. Lower-level tests call NftMetaResolver, the race helpers and XrplClient directly.
 */
package com.zalnevia.nftwidget.data

import android.graphics.BitmapFactory
import com.zalnevia.nftwidget.Prefs
import com.zalnevia.nftwidget.StandIn
import com.zalnevia.nftwidget.StandIn.HOLDER
import com.zalnevia.nftwidget.StandIn.PLAIN
import com.zalnevia.nftwidget.StandIn.SECOND
import com.zalnevia.nftwidget.StandIn.UNKNOWN
import com.zalnevia.nftwidget.StandIn.context
import com.zalnevia.nftwidget.StandIn.refresh
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NftPipelineTest {

    @Test
    fun holderRefreshResolvesImagesAndMetadataWithPriorityFirst() {
        // The five are HOLDER's four and SECOND's two, less the NFT with no URI. SECOND counts
        // only because HOLDER holds MAUS, and the non-holder test below shows the other side.
        val outcome = refresh(1, HOLDER, SECOND)

        assertEquals(RefreshOutcome(5, true), outcome)
        assertTrue(Prefs.getIsMausHolder(context, 1))
        val items = NftRepository.loadCached(context, 1)
        assertEquals("MausMeerkat #12", items.first().name)
        assertEquals(5, items.size)
        assertTrue(items.any { it.name == "Pixel Cat #7" })
        for (item in items) {
            val bytes = item.imageFile.readBytes()
            // 0xFF is the first byte of every JPEG stream, so each cached image is stored as JPEG
            // whatever its source type.
            assertEquals(0xFF, bytes[0].toInt() and 0xFF) // JPEG
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // inJustDecodeBounds reads only the size, so this checks that both sides stay within
            // 300 px without decoding pixels.
            assertTrue(bounds.outWidth in 1..300 && bounds.outHeight in 1..300)
        }
        // The 600x400 source is scaled to 300 on its longest edge.
        val big = BitmapFactory.decodeFile(items.first { it.groupKey.endsWith(":5") }.imageFile.path)
        // 600x400 scaled by 300/600 = 0.5 gives 300x200, keeping the aspect ratio.
        assertEquals(300 to 200, big.width to big.height)
        val collections = NftRepository.availableCollections(context, 1)
        // Collections come in descending count: SECOND's taxon 9 with two NFTs first, then three
        // single ones, which add up to the five resolved.
        assertEquals(listOf(2, 1, 1, 1), collections.map { it.count })
        assertEquals("Pixel Cat", collections.single { it.key.endsWith(":7") }.label)
    }

    @Test
    fun nonHolderGetsOnlyThePrimaryWallet() {
        // PLAIN holds one image NFT, and for a non-holder only the first address is read, so
        // SECOND's two are left out.
        assertEquals(1, refresh(2, PLAIN, SECOND).resolvedCount)
        assertFalse(Prefs.getIsMausHolder(context, 2))
        assertEquals(1, NftRepository.loadCached(context, 2).size)
    }

    @Test
    fun unknownPrimaryAddressFailsAndKeepsTheIndex() {
        refresh(3, PLAIN)
        // -1 marks a failed primary address, and the index saved by the run above stays readable.
        assertEquals(-1, refresh(3, UNKNOWN).resolvedCount)
        assertEquals(1, NftRepository.loadCached(context, 3).size)
        // A failed second wallet is skipped, not fatal.
        assertEquals(1, refresh(4, PLAIN, UNKNOWN).resolvedCount)
    }

    @Test
    fun secondRunReusesTheCacheAndPrunesWhatIsNoLongerShown() {
        refresh(5, HOLDER, SECOND)
        val cached = NftRepository.loadCached(context, 5)
        val maus = cached.first().imageFile
        maus.writeText("kept")
        val secondFiles = cached.filter { it.groupKey.endsWith(":9") }.map { it.imageFile }

        // Without SECOND, HOLDER alone resolves three.
        assertEquals(3, refresh(5, HOLDER).resolvedCount)

        // The text written into the priority NFT's file survives, so its cached image was reused,
        // not fetched and written again.
        assertEquals("kept", maus.readText())
        // The files of SECOND's collection are deleted once they are no longer part of the widget.
        assertTrue(secondFiles.none { it.exists() })
        assertEquals(3, NftRepository.loadCached(context, 5).size)
    }

    @Test
    fun metadataWithoutANameResolvesWithANullFallback() {
        val resolved = runBlocking {
            NftMetaResolver.resolve(context, "ipfs://QmNoNameAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA", null)
        }
        // The name stays null when the metadata has none, while the image is still fetched.
        assertNull(resolved.name)
        assertNotNull(resolved.imageBytes)
    }

    @Test
    fun racesEndWithTheFirstAnswerWhileAGatewayHangs() {
        // cloudflare-ipfs.com is the host side of the stand-in: this socket takes its connections
        // and never answers, so each attempt there would wait out its 15 s timeout.
        ServerSocket(443, 50, InetAddress.getByName("198.51.100.2")).use {
            val image = "/ipfs/QmImageAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"
            val urls = listOf("https://cloudflare-ipfs.com$image", "https://ipfs.io$image")
            // The 10 s limit is under the 15 s that a hanging attempt waits, so passing shows that
            // each race took the answering URL without waiting for the other one.
            runBlocking {
                withTimeout(10_000) {
                    assertEquals("Pixel Cat #7", NftMetaResolver.resolve(context, "ipfs://QmMetaAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA", null).name)
                    assertNotNull(raceImageBytesOnce(urls))
                    assertNotNull(raceMediaBytes(urls))
                    assertNotNull(raceFetchAndClassifyOnce(urls))
                    // No candidates ends the race at once.
                    assertNull(raceImageBytesOnce(emptyList()))
                    assertNull(raceMediaBytes(emptyList()))
                    assertNull(raceFetchAndClassifyOnce(emptyList()))
                }
            }
        }
    }

    @Test
    fun accountNftsFollowsMarkersAcrossPages() {
        // The stand-in gives at most three NFTs a page, so HOLDER's four take two pages.
        val nfts = XrplClient.fetchAccountNfts(HOLDER)
        // "%064X" pads to 64 upper-case hex digits, so 1 becomes 63 zeros and a 1. The IDs come
        // back in file order across both pages.
        assertEquals((1..4).map { "%064X".format(it) }, nfts.map { it.nftokenId })
        assertNull(nfts[2].uriHex)
        // The fourth NFT, on the second page, is issued by MausGate.RVR_ISSUER with taxon 108.
        assertEquals(MausGate.RVR_ISSUER to 108, nfts[3].issuer to nfts[3].taxon)
    }

    @Test
    fun hexUriDecodingAndAddressFormat() {
        assertEquals("ipfs://Qm", XrplClient.hexToUtf8("697066733a2f2f516d"))
        // Null, empty, blank, odd-length and non-hex input all give null. The input itself serves
        // as the failure message.
        for (bad in listOf(null, "", "  ", "ABC", "ZZ")) assertNull(bad, XrplClient.hexToUtf8(bad))
        assertTrue(XrplClient.isValidAddress(MausGate.RVR_ISSUER))
        for (bad in listOf("", "xHdrWa11etHHHHHHHHHHHHHHHHHHHH", "rShort", "r0OIlWa11etHHHHHHHHHHHHHHHHHHH", HOLDER + "HHHHHH")) {
            assertFalse(bad, XrplClient.isValidAddress(bad))
        }
    }
}
