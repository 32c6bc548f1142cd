package com.zalnevia.nftwidget.data

import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Fire all [urls] concurrently, complete with the first attempt that yields usable bytes and
 * cancel the rest. Attempts whose Content-Type is JSON, text/html or text/plain, or whose body is
 * empty, are treated as failures. Only if every attempt fails does the whole call return null.
 */
internal suspend fun raceMediaBytes(urls: List<String>): ByteArray? = coroutineScope {
    if (urls.isEmpty()) return@coroutineScope null
    val winner = CompletableDeferred<ByteArray?>()
    val pending = AtomicInteger(urls.size)
    for (url in urls) {
        launch(Dispatchers.IO) {
            val bytes = try {
                val fetched = awaitOutsideScope { NftMetaResolver.fetchBytes(url) }
                if (fetched == null) {
                    null
                } else {
                    // Drops parameters and case, e.g. "Application/JSON; charset=utf-8" becomes
                    // "application/json".
                    val contentType = fetched.second.substringBefore(';').trim().lowercase(Locale.ROOT)
                    // endsWith also rejects suffixed types such as "application/ld+json".
                    if (contentType == "text/html" || contentType == "text/plain" ||
                        contentType.endsWith("json") || fetched.first.isEmpty()
                    ) {
                        null
                    } else {
                        fetched.first
                    }
                }
            } catch (ce: CancellationException) {
                // Rethrown so losers cancelled after a win are not counted as failures.
                throw ce
            } catch (_: Exception) {
                null
            }
            // Only failures count down, so zero means all attempts failed. Only the first
            // complete() takes effect.
            if (bytes != null) {
                winner.complete(bytes)
            } else if (pending.decrementAndGet() == 0) {
                winner.complete(null)
            }
        }
    }
    val bytes = winner.await()
    // Cancels attempts still waiting; otherwise coroutineScope would wait for them all. Their
    // blocking fetches run outside this scope, so none holds the return.
    coroutineContext[Job]?.cancelChildren()
    bytes
}
