package app.indexer

import com.altatix.codeindexer.inventory.InventoryEntry
import com.altatix.codeindexer.model.FileRow
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import app.indexer.SourceIndexer.Batch

/**
 * Reads the entries in growing slices and pushes one [Batch] handle per
 * slice onto the channel.
 */
internal class BatchProducer(
    private val entries: List<InventoryEntry>,
    private val indexer: SourceIndexer,
    private val semaphore: Semaphore,
    private val existingRows: Map<String, FileRow>,
    private val overrides: Map<String, String>,
    private val channel: Channel<Batch>,
    private val resume: Boolean,
    private val sentPaths: ConcurrentHashMap.KeySetView<String, Boolean>,
) {
    /**
     * Each pass takes one semaphore permit before launching, so the permits bound how many slices
     * are in flight at once.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        // Adaptive batch size: start at 32, double on each batch, capped at sliceSize.
        var remaining = entries
        var currentSlice = minOf(32, indexer.sliceSize)
        while (remaining.isNotEmpty()) {
            semaphore.acquire()
            val writeGate = indexer.writeGate
            // The remaining entries are reordered through the write gate's pending order before
            // each cut, so the next slice is taken from that order.
            val pending = writeGate.prioritize(remaining, writeGate.drain())
            val slice = pending.subList(0, minOf(currentSlice, pending.size))
            remaining = pending.subList(slice.size, pending.size)
            // Reading and sending run in the launched coroutine, so the loop moves on to the next
            // slice without waiting for the channel.
            scope.launch {
                val session = indexer.buildSession(slice, existingRows, overrides)
                // Started ATOMIC and run under NonCancellable so the batch work
                // completes even if the surrounding scope is cancelled.
                val job = async(start = CoroutineStart.ATOMIC) {
                    withContext(NonCancellable) {
                        ChunkSyncStep(session, indexer, resume, sentPaths).invokeTyped(this)
                    }
                }
                // The handle carries the already started job, so whoever receives it can await the
                // index work for this slice.
                channel.send(Batch(slice.size, session, job))
            }
            // With sliceSize 100, slices go 32, 64, 100, 100 and so on.
            currentSlice = minOf(currentSlice * 2, indexer.sliceSize)
        }
    }
}
