package com.zalnevia.nftwidget.data

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** As [raceMediaBytes], but each attempt goes through [NftMetaResolver.fetchAndClassify]. */
internal suspend fun raceFetchAndClassifyOnce(urls: List<String>): NftMetaResolver.Classified? = coroutineScope {
    if (urls.isEmpty()) return@coroutineScope null
    val winner = CompletableDeferred<NftMetaResolver.Classified?>()
    val remaining = AtomicInteger(urls.size)
    for (url in urls) {
        launch(Dispatchers.IO) {
            val result = try {
                awaitOutsideScope { NftMetaResolver.fetchAndClassify(url) }
            } catch (ce: CancellationException) {
                // Rethrown so attempts cancelled after a win stop as cancelled instead of being
                // treated as failures.
                throw ce
            } catch (_: Exception) {
                null
            }
            // Only failures count down, so zero means every attempt failed. complete() keeps the
            // first value and ignores later calls.
            if (result != null) {
                winner.complete(result)
            } else if (remaining.decrementAndGet() == 0) {
                winner.complete(null)
            }
        }
    }
    val result = winner.await()
    // Stops attempts still waiting; otherwise coroutineScope would wait for every one before
    // returning. Their blocking fetches run outside this scope, so none holds the return.
    coroutineContext[Job]?.cancelChildren()
    result
}
