package app.indexer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

internal class BatchReceiver(private val pending: Ref.ObjectRef<SourceIndexer.Batch?>, private val batches: Channel<SourceIndexer.Batch>, private val keys: ConcurrentHashMap.KeySetView<String, Boolean>, private val job: Job, private val written: HashSet<String>, private val owner: SourceIndexer, private val prefix: String, private val counter: Ref.IntRef) {
    suspend fun invokeTyped(scope: CoroutineScope): Result<Unit> {
        // Cancel the producer first so nothing new is queued while draining.
        runCatching { job.cancelAndJoin() }
        pending.element?.let { b -> runCatching { b.future.await() } }
        // Drain the batches still queued; their failures are ignored
        while (true) {
            val b = batches.tryReceive().getOrNull() ?: break
            runCatching { b.future.await() }
        }
        // Keys never written in this scan have their chunks replaced with nothing.
        val orphans = keys.filter { it !in written }
        return runCatching {
            if (orphans.isNotEmpty()) owner.backend.replaceChunks(orphans, emptyList())
            // This commit runs only if the orphan cleanup succeeds. Either failure comes back as
            // the Result.
            owner.backend.commitScanIdLocked(SourceIndexer.joinKey(prefix, counter.element))
        }
    }
}
