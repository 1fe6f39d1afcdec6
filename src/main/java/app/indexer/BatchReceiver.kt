/*
 * Finishes a scan once it stops. The producer job is cancelled, then the pending batch and every
 * batch left in the channel are awaited, with their failures swallowed. Paths that were sent but
 * never written get their chunks cleared, and the scan id joined with the loaded count is
 * committed. Only an error from these last backend calls reaches the returned Result.
 */
package app.indexer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

internal class BatchReceiver(private val pending: Ref.ObjectRef<SourceIndexer.Batch?>, private val completedBatches: Channel<SourceIndexer.Batch>, private val sentPaths: ConcurrentHashMap.KeySetView<String, Boolean>, private val producer: Job, private val written: HashSet<String>, private val owner: SourceIndexer, private val scanId: String, private val loadedCount: Ref.IntRef) {
    suspend fun invokeTyped(scope: CoroutineScope): Result<Unit> {
        runCatching { producer.cancelAndJoin() }
        pending.element?.let { b -> runCatching { b.future.await() } }
        // Drain the batches still queued; their failures are ignored
        while (true) {
            val b = completedBatches.tryReceive().getOrNull() ?: break
            runCatching { b.future.await() }
        }
        // Paths sent but never written in this scan have their chunks replaced with nothing.
        val orphans = sentPaths.filter { it !in written }
        return runCatching {
            // If replaceChunks throws, the commit below is skipped and that error is returned
            // instead.
            if (orphans.isNotEmpty()) owner.backend.replaceChunks(orphans, emptyList())
            owner.backend.commitScanIdLocked(SourceIndexer.joinKey(scanId, loadedCount.element))
        }
    }
}
