package app.indexer

import com.altatix.codeindexer.inventory.InventoryResult
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import app.indexer.SourceIndexer.PhaseTimer

/**
 * Search commit: clears the search chunks of the given paths and commits the
 * scan id, then writes the files to the store together with the scan metadata.
 */
internal class CommitStep(
    private val indexer: SourceIndexer,
    private val paths: Set<String>,
    private val scanId: String,
    private val timer: PhaseTimer,
    private val root: Path,
    private val result: InventoryResult,
) {
    suspend fun runSuspend(scope: CoroutineScope): Int {
        val searcher = indexer.backend
        // Passing an empty list clears the existing search chunks for these paths before the scan
        // id is committed.
        searcher.replaceChunks(paths, emptyList())
        searcher.commitScanIdLocked(scanId)
        timer.markPhase("search commit")
        // timer::markPhase is handed in so reindexFiles can record its own sub-phases before the closing
        // commit lap.
        return indexer.store.reindexFiles(
            paths,
            indexer.sources.map { it.migrator() },
            mapOf(
                "parser_version" to SourceIndexer.parserVersion,
                "root" to root.toString(),
                "indexed_at" to Instant.now().toString(),
                "scan_id" to scanId,
                "truncated" to result.truncated.toString(),
            ),
            timer::markPhase,
        ).also { timer.markPhase("commit") }
    }
}
