/*
 * Loads a group of batches into the store under scan number loadedCount + 1, then marks their
 * parsed and skipped paths as written and adds timings to the shared counters. The callback passed
 * to loadBatches waits for every batch future and refreshes the searcher, throttled through
 * lastRefresh.
 */
package app.indexer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.asCompletableFuture
import kotlin.jvm.internal.Ref

internal class BatchRunner(private val batches: List<SourceIndexer.Batch>, private val owner: SourceIndexer, private val loadedCount: Ref.IntRef, private val rowsMs: Ref.LongRef, private val searchWaitMs: Ref.LongRef, private val searchBesideMs: Ref.LongRef, private val lastRefresh: Ref.LongRef, private val written: HashSet<String>) {
    suspend fun invokeTyped(scope: CoroutineScope) {
        val sessions = batches.map { it.session }
        val times = owner.store.loadBatches(sessions, loadedCount.element + 1) { joinAndRefresh(batches,lastRefresh, owner) }
        // The counter advances only after loadBatches returns, so a throwing batch does not use
        // up a scan number.
        loadedCount.element++
        for (session in sessions) {
            for (pair in session.parsed) written.add(pair.first.path)
            for (q in session.skipped) written.add(q.path)
        }
        // times.start adds to rowsMs and times.end to searchWaitMs; each batch future yields a
        // Long summed into searchBesideMs.
        rowsMs.element += times.start
        searchWaitMs.element += times.end
        searchBesideMs.element += batches.sumOf { it.future.await() }
    }
    private fun joinAndRefresh(batches: List<SourceIndexer.Batch>, lastRefresh: Ref.LongRef, owner: SourceIndexer) {
        // join blocks the calling thread, because this callback is not a suspend function.
        for (b in batches) b.future.asCompletableFuture().join()
        val now = System.nanoTime()
        // Refresh the searcher at most once every 750 ms
        if (lastRefresh.element == 0L || now - lastRefresh.element > 750_000_000L) {
            owner.backend.refreshSearcher()
            // The stamp is taken after refreshSearcher returns, so the interval counts from the
            // end of the refresh.
            lastRefresh.element = System.nanoTime()
        }
    }
}
