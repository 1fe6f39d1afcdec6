/*
 * Fans out one ChangedEntryLoader per inventory entry. All loaders share a single done counter and
 * the same row map, force flag and behind set. Each entry yields a pair of its path and its
 * classification outcome.
 */
package app.indexer

import com.altatix.codeindexer.inventory.InventoryEntry
import com.altatix.codeindexer.model.FileRow
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Classifies a batch of changed files concurrently on the parser pool's dispatcher
 * and awaits all results.
 */
internal class ChangedEntriesBatch(
    private val entries: List<InventoryEntry>,
    private val doneCounter: AtomicInteger,
    private val reporter: Reporter,
    private val indexer: SourceIndexer,
    private val fileRows: Map<String, FileRow>,
    private val forceChanged: Boolean,
    private val behindPaths: Set<String>,
) {
    /**
     * Results come back in the same order as entries, because awaitAll keeps the order of the
     * deferred list. If any child throws, awaitAll throws.
     */
    suspend fun awaitEntries(scope: CoroutineScope): List<Pair<String, SourceIndexer.FileOutcome?>> =
        entries.map { entry ->
            scope.async(ParserPool.dispatcher()) {
                // Each loader gets the full entries list only so it can use its size as the
                // progress total.
                ChangedEntryLoader(
                    doneCounter = doneCounter,
                    reporter = reporter,
                    entries = entries,
                    entry = entry,
                    indexer = indexer,
                    fileRows = fileRows,
                    forceChanged = forceChanged,
                    behindPaths = behindPaths,
                ).runInScope(scope)
            }
        }.awaitAll()
}
