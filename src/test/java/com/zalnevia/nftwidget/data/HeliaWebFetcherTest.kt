/*
 * Tests HeliaWebFetcher.fetch with no real page behind it. A Robolectric shadow of WebView records
 * the object the fetcher registers with addJavascriptInterface. A helper thread then calls that
 * object's onResult or onError, as the page would. fetch blocks the test thread under runBlocking,
 * while the helper thread waits for the bridge, so the answer arrives only after registration. The
 * tests check that a Base64 body comes back decoded with its MIME type, and that an error report
 * or an empty body gives null.
 */
package com.zalnevia.nftwidget.data

import android.util.Base64
import android.webkit.WebView
import com.zalnevia.nftwidget.StandIn.context
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HeliaWebFetcherTest.BridgeCapturingWebView::class])
class HeliaWebFetcherTest {

    /** The host's WebView, which also hands the test the interface the page would call. */
    @Implements(WebView::class)
    class BridgeCapturingWebView : ShadowWebView() {
        @Implementation
        override fun addJavascriptInterface(obj: Any, name: String) {
            super.addJavascriptInterface(obj, name)
            bridge = obj
        }
    }

    /** Plays the page: once the bridge is registered, calls [method] on it from the JS thread. */
    private fun fetchAnswering(method: String, vararg args: String): HeliaWebFetcher.Result? {
        // Cleared first so the helper thread waits for this fetch's registration instead of using
        // a bridge left over from an earlier call.
        bridge = null
        thread {
            while (bridge == null) Thread.sleep(10)
            val b = bridge!!
            // The method is looked up by name alone, so single fails if the bridge has no method
            // of that name or more than one.
            b.javaClass.methods.single { it.name == method }.apply { isAccessible = true }.invoke(b, *args)
        }
        return runBlocking { HeliaWebFetcher.fetch(context, "ipfs://QmExample") }
    }

    @Test
    fun bodyComesBackAsBytesAndType() {
        val body = byteArrayOf(1, 2, 3, 4)
        val result = fetchAnswering("onResult", Base64.encodeToString(body, Base64.NO_WRAP), "image/png")
        assertArrayEquals(body, result!!.bytes)
        assertEquals("image/png", result.mime)
    }

    @Test
    fun errorReportOrEmptyBodyGivesNull() {
        assertNull(fetchAnswering("onError", "TypeError: Failed to fetch"))
        assertNull(fetchAnswering("onResult", "", "image/png"))
    }

    companion object {
        @Volatile
        var bridge: Any? = null
    }
}
