package com.zalnevia.nftwidget.data

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** As [raceMediaBytes], but each attempt goes through [NftMetaResolver.fetchRasterImage]. */
internal suspend fun raceImageBytesOnce(urls: List<String>): ByteArray? = coroutineScope {
    if (urls.isEmpty()) return@coroutineScope null
    val winner = CompletableDeferred<ByteArray?>()
    val remaining = AtomicInteger(urls.size)
    for (url in urls) {
        launch(Dispatchers.IO) {
            val bytes = try {
                awaitOutsideScope { NftMetaResolver.fetchRasterImage(url) }
            } catch (ce: CancellationException) {
                // Rethrown so losers cancelled below end as cancelled, not as failures.
                throw ce
            } catch (_: Exception) {
                null
            }
            // Only failures count down, so zero means every attempt failed. Later complete() calls
            // are ignored.
            if (bytes != null) {
                winner.complete(bytes)
            } else if (remaining.decrementAndGet() == 0) {
                winner.complete(null)
            }
        }
    }
    val bytes = winner.await()
    // Stops attempts still waiting; otherwise coroutineScope would wait for all of them. Their
    // blocking fetches run outside this scope, so none holds the return.
    coroutineContext[Job]?.cancelChildren()
    bytes
}
