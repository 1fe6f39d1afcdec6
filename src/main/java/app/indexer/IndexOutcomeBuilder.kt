/*
 * Runs one indexing pass over basePath and builds the IndexOutcome that reports it. runIndexing
 * first checks whether the stored scan can be built on; if it can't, the whole inventory goes to
 * indexer.runIndex. Otherwise it plans the entries, reuses rows whose size and mtime still match,
 * reads the rest through ChangedEntriesBatch and sorts the results by outcome kind. When anything
 * needs writing, it parses and writes through IndexRunTask under NonCancellable. When nothing
 * does, it saves the reused rows, may reset the scan id, and reports counts read back from the
 * store.
 */
package app.indexer

import com.altatix.client.response.IndexStats
import com.altatix.codeindexer.IndexOutcome
import com.altatix.codeindexer.model.FileRow
import com.altatix.codeindexer.search.SearchBehind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * forceFull turns off every reuse of stored rows, and a non-null selected narrows planning to
 * those paths only when reuse is allowed and no search-behind record applies.
 */
class IndexOutcomeBuilder(
    private val reporter: Reporter,
    private val indexer: SourceIndexer,
    private val basePath: Path,
    private val forceFull: Boolean,
    private val selected: Collection<String>?
) {
    /**
     * The scope is only checked for cancellation just before writing; both store writes below run
     * under NonCancellable, so cancelling the scope does not stop them once they begin.
     */
    suspend fun runIndexing(scope: CoroutineScope): IndexOutcome {
        val timings = SourceIndexer.PhaseTimer()
        val startNanos = timings.startNanos()
        val phaseTiming = timings.phaseTimes()
        reporter.report("Listing files", 0, 0)

        val liveScanId = indexer.store.getMetadataValue("scan_id")
        // A search-behind record counts only when the store's scan id differs from the backend's
        // and the record's base equals the backend's current scan id.
        val searchBehind: SearchBehind? = if (liveScanId != null && indexer.backend.getCurrentScanId() != liveScanId) {
            SearchBehind.decode(indexer.store.getMetadataValue("search_behind"))
                ?.takeIf { it.base == indexer.backend.getCurrentScanId() }
        } else {
            null
        }

        // Without a usable previous scan the whole inventory is indexed from scratch.
        if (liveScanId == null || (indexer.backend.getCurrentScanId() != liveScanId && searchBehind == null)) {
            val inventory = InventoryScanner.scan(basePath)
            timings.markPhase("list")
            return indexer.runIndex(basePath, forceFull, inventory, reporter, timings)
        }

        // When this is false, the reuse test in the filter below can never hold, so every planned
        // entry is read and reparsed.
        val versionEligible = !forceFull && indexer.store.getMetadataValue("parser_version") == SourceIndexer.parserVersion

        // The elvis covers the whole if-expression, so a null from planSelected also falls back to
        // planFromInventory.
        val plan = if (versionEligible && selected != null && searchBehind == null) {
            indexer.planSelected(basePath, selected)
        } else {
            null
        } ?: indexer.planFromInventory(basePath)
        timings.markPhase("list")

        val lastFiles = plan.rowsByPath
        val behindPaths: Set<String> = searchBehind?.paths ?: emptySet()
        // Files whose stored size and mtime still match are reused, unless the search index lags behind them.
        val toParse = plan.entries.filter { entry ->
            val row = lastFiles[entry.path]
            !(versionEligible && row != null && row.size == entry.size &&
                    row.mtime == entry.mtime && !behindPaths.contains(entry.path))
        }
        // With 100 total files and 7 entries to parse, 93 count as reused.
        val reusedFileCount = plan.totalFiles - toParse.size
        reporter.report("Reading changed files", 0, toParse.size)

        val unchangedRows = ArrayList<FileRow>()
        val changed = ArrayList<SourceIndexer.FileOutcome.Pending>()
        val skippedRows = ArrayList<FileRow>()
        val vanishedBehind = ArrayList<String>()
        val readCount = AtomicInteger()
        // coroutineScope waits until every read has finished before the outcomes are sorted.
        val readOutcomes = coroutineScope {
            ChangedEntriesBatch(
                toParse, readCount, reporter, indexer, lastFiles, !versionEligible, behindPaths
            ).awaitEntries(this)
        }
        for ((path, outcome) in readOutcomes) {
            when (outcome) {
                // A null outcome is recorded only for a search-behind path and is otherwise
                // dropped.
                null -> if (behindPaths.contains(path)) vanishedBehind.add(path)
                is SourceIndexer.FileOutcome.Skipped -> skippedRows.add(outcome.row)
                is SourceIndexer.FileOutcome.Reused -> unchangedRows.add(outcome.row)
                is SourceIndexer.FileOutcome.Pending -> changed.add(outcome)
            }
        }

        val removed = plan.removedPaths
        val considered = plan.entries.mapTo(HashSet()) { it.path }

        // Behind paths that left the inventory, plus behind paths that could not be read.
        val unread = behindPaths.minus(considered).plus(vanishedBehind)
        timings.markPhase("read")

        // Any one of these conditions forces a parse and write, and otherwise the stored index is
        // left as it is.
        if (!versionEligible || searchBehind != null || changed.isNotEmpty() ||
            skippedRows.isNotEmpty() || removed.isNotEmpty()
        ) {
            reporter.report("Fetching grammars", 0, 0)
            val overrides = indexer.languageOverrides(changed.map { it.entry })
            val migrators = indexer.sources.map { it.migrator() }
            val parsed = indexer.parseAll(changed, overrides, skippedRows, migrators, reporter)
            timings.markPhase("parse")
            // This is the last cancellation point before the store is written.
            scope.ensureActive()
            reporter.report("Writing the index", 0, 0)
            val scanId = UUID.randomUUID().toString()
            // A full reparse or a lagging search index skips the search-behind snapshot.
            val fullWrite = !versionEligible || searchBehind != null
            // These paths feed both the search-behind snapshot and IndexRunTask.
            val changedPaths = parsed.map { it.first.path } + skippedRows.map { it.path } + removed + unread
            val behindSnapshot = if (fullWrite) "" else indexer.encodeSearchBehind(changedPaths)
            val writeResult = withContext(NonCancellable) {
                IndexRunTask(
                    indexer, parsed, unchangedRows, skippedRows, removed, basePath, scanId, behindSnapshot,
                    plan, !versionEligible, migrators, phaseTiming, changedPaths, fullWrite, timings
                ).runScan()
            }
            val stale = indexer.store.needsRegeneration()
            // A stale store reports its own unresolved count instead of the write result's, and
            // graph is then null.
            val unresolvedCount = if (stale) indexer.store.getLinkCount() else writeResult.version
            // Compaction runs only after a full reparse.
            if (!versionEligible) {
                indexer.store.compactIfFragmented()
            }
            // In these stats, cached adds the files skipped by the size and mtime check to the
            // rows that the read step still returned as Reused.
            val counts = indexer.store.getTableCounts()
            // elapsedMs converts nanoseconds to milliseconds, so 2_500_000_000 ns gives 2500.
            val stats = IndexStats(
                files = counts.getValue("files"),
                symbols = counts.getValue("symbols"),
                chunks = indexer.backend.countDocuments(),
                links = counts.getValue("links"),
                persisted = parsed.size,
                cached = reusedFileCount + unchangedRows.size,
                chunkOrphans = removed.size,
                skipped = counts.getValue("skipped"),
                elapsedMs = (System.nanoTime() - startNanos) / 1_000_000,
                freedBytes = 0L
            )
            return IndexOutcome(
                stats = stats, unresolved = unresolvedCount,
                truncated = plan.truncated, unavailable = overrides,
                scanId = scanId, phases = phaseTiming,
                previous = liveScanId,
                graph = if (!stale) writeResult.migration else null,
                searchPending = !fullWrite
            )
        }

        // On this path, nothing is parsed and the only rows saved are the reused ones.
        if (unchangedRows.isNotEmpty()) {
            indexer.store.saveFileRows(unchangedRows)
        }
        // A stale store gets a new scan id, which becomes the outcome's scan id and sets
        // changed; otherwise the live scan id is kept.
        val restamped = indexer.store.needsRegeneration()
        val scanId = if (restamped) {
            val newScanId = UUID.randomUUID().toString()
            withContext(NonCancellable) {
                // The reset runs under NonCancellable so that cancelling the scope does not stop
                // it once it begins.
                ScanResetTask(indexer, newScanId).runReset()
            }
            newScanId
        } else {
            liveScanId
        }

        timings.markPhase("write")
        val baseline = indexer.store.getTableCounts()
        // Here every planned file counts as cached and none as persisted or orphaned.
        val statsOut = IndexStats(
            files = baseline.getValue("files"),
            symbols = baseline.getValue("symbols"),
            chunks = indexer.backend.countDocuments(),
            links = baseline.getValue("links"),
            persisted = 0,
            cached = plan.totalFiles,
            chunkOrphans = 0,
            skipped = baseline.getValue("skipped"),
            elapsedMs = (System.nanoTime() - startNanos) / 1_000_000,
            freedBytes = 0L
        )
        // A missing or non-numeric stored value gives 0.
        val unresolved = indexer.store.getMetadataValue("unresolved_calls")?.toIntOrNull() ?: 0
        // Here searchPending comes from the backend's dirty flag, not from the fullWrite rule used
        // in the write branch.
        return IndexOutcome(
            stats = statsOut, unresolved = unresolved,
            truncated = plan.truncated, unavailable = emptyMap(),
            scanId = scanId, changed = restamped, phases = phaseTiming,
            previous = liveScanId,
            searchPending = indexer.backend.isDirty()
        )
    }

}
