/*
 * Classifies one entry against its stored row and bumps a counter shared across the batch.
 */
package app.indexer

import com.altatix.codeindexer.inventory.InventoryEntry
import com.altatix.codeindexer.model.FileRow
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

/** Classifies one changed file and reports progress every 200 files. */
internal class ChangedEntryLoader(
    private val doneCounter: AtomicInteger,
    private val reporter: Reporter,
    private val entries: List<InventoryEntry>,
    private val entry: InventoryEntry,
    private val indexer: SourceIndexer,
    private val fileRows: Map<String, FileRow>,
    private val forceChanged: Boolean,
    private val behindPaths: Set<String>,
) {
    suspend fun runInScope(scope: CoroutineScope): Pair<String, SourceIndexer.FileOutcome?> {
        // incrementAndGet is atomic, so concurrent loaders each see a distinct count. Reports fire
        // at counts 200, 400 and so on, and never for a batch under 200 files.
        val n = doneCounter.incrementAndGet()
        if (n % 200 == 0) reporter.report("Reading changed files", n, entries.size)
        // A missing row goes in as null. The file is forced when the batch is forced or its path
        // is in behindPaths.
        return entry.path to indexer.classifyFile(
            entry, fileRows[entry.path], forceChanged || entry.path in behindPaths,
        )
    }
}
