package com.zalnevia.nftwidget.data

import android.annotation.SuppressLint
import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Live P2P fallback: fetches an `ipfs://` URI through Helia's verified-fetch, run in a WebView
 * that is never shown. The page imports the library from a public CDN at run time and hands the
 * body back base64-encoded through a JavaScript interface.
 */
object HeliaWebFetcher {

    // A live DHT lookup is slow; past this the resolver gives up on the item.
    private const val FETCH_TIMEOUT_MS = 20_000L
    private const val BRIDGE_NAME = "HeliaBridge"
    private const val VERIFIED_FETCH_MODULE = "https://cdn.jsdelivr.net/npm/@helia/verified-fetch/+esm"

    class Result(val bytes: ByteArray, val mime: String)

    /** Bytes and content type of [uri], or null on timeout, error or an empty body. */
    suspend fun fetch(context: Context, uri: String): Result? {
        val reply = CompletableDeferred<Result?>()
        var webView: WebView? = null
        try {
            return withTimeoutOrNull(FETCH_TIMEOUT_MS) {
                // Only the WebView's creation needs the main thread; the answer arrives on the
                // JavaScript bridge's thread.
                webView = withContext(Dispatchers.Main.immediate) { createWebView(context, uri, reply) }
                reply.await()
            }
        } finally {
            withContext(NonCancellable + Dispatchers.Main.immediate) { webView?.destroy() }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(context: Context, uri: String, reply: CompletableDeferred<Result?>) =
        WebView(context.applicationContext).apply {
            settings.javaScriptEnabled = true
            addJavascriptInterface(Bridge(reply), BRIDGE_NAME)
            loadDataWithBaseURL("https://localhost/", page(uri), "text/html", "utf-8", null)
        }

    private fun page(uri: String): String = """
        <!doctype html><script type="module">
        const uri = ${org.json.JSONObject.quote(uri)};
        try {
          const { verifiedFetch } = await import("$VERIFIED_FETCH_MODULE");
          const res = await verifiedFetch(uri);
          if (!res.ok) throw new Error("HTTP " + res.status);
          const buf = new Uint8Array(await res.arrayBuffer());
          let bin = "";
          for (let i = 0; i < buf.length; i += 32768) bin += String.fromCharCode.apply(null, buf.subarray(i, i + 32768));
          $BRIDGE_NAME.onResult(btoa(bin), res.headers.get("content-type") || "");
        } catch (e) {
          $BRIDGE_NAME.onError(String(e));
        }
        </script>
    """.trimIndent()

    /** What the page calls; either call settles the fetch once. */
    private class Bridge(private val reply: CompletableDeferred<Result?>) {
        @JavascriptInterface
        fun onResult(base64: String, mime: String) {
            val bytes = try { Base64.decode(base64, Base64.DEFAULT) } catch (_: Exception) { null }
            reply.complete(if (bytes == null || bytes.isEmpty()) null else Result(bytes, mime))
        }

        @JavascriptInterface
        fun onError(message: String) {
            reply.complete(null)
        }
    }
}
