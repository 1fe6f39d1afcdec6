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

class IndexOutcomeBuilder(
    private val reporter: Reporter,
    private val indexer: SourceIndexer,
    private val basePath: Path,
    private val forceFull: Boolean,
    private val knownPaths: Collection<String>?
) {
    suspend fun runIndexing(scope: CoroutineScope): IndexOutcome {
        val timings = SourceIndexer.PhaseTimer()
        val startNanos = timings.startNanos()
        val phaseTiming = timings.phaseTimes()
        reporter.report("Listing files", done = 0, total = 0)

        val liveScanId = indexer.store.readMeta("scan_id")
        // Search-behind data is read only when the backend head differs from the live scan id, and
        // it is dropped unless its base equals that head.
        val searchBehindPaths: SearchBehind? = if (liveScanId != null && indexer.backend.headScanId() != liveScanId) {
            SearchBehind.decode(indexer.store.readMeta("search_behind"))
                ?.takeIf { it.base == indexer.backend.headScanId() }
        } else {
            null
        }

        // Without a usable previous scan the whole inventory is indexed from scratch.
        if (liveScanId == null || (indexer.backend.headScanId() != liveScanId && searchBehindPaths == null)) {
            val inventory = InventoryScanner.scan(basePath)
            timings.markPhase("list")
            return SourceIndexer.runIndexOf(indexer, basePath, forceFull, inventory, reporter, timings)
        }

        // Rows are reused only when not forced and the stored parser version equals the current
        // fingerprint version.
        val versionEligible = !forceFull && indexer.store.readMeta("parser_version") == SourceIndexer.FINGERPRINT.version()

        // Selected paths are planned only when stored rows can be reused and no search-behind set
        // exists; a null plan falls back to the full inventory.
        val plan = if (versionEligible && knownPaths != null && searchBehindPaths == null) {
            SourceIndexer.planSelectedOf(indexer, basePath, knownPaths)
        } else {
            null
        } ?: SourceIndexer.planFromInventoryOf(indexer, basePath)
        timings.markPhase("list")

        val lastFiles = plan.getRowsByPath()
        val behindPaths: Set<String> = searchBehindPaths?.paths ?: emptySet()
        // Files whose stored size and mtime still match are reused, unless the search index lags behind them.
        val toParse = plan.getEntries().filter { entry ->
            val row = lastFiles[entry.path]
            !(versionEligible && row != null && row.size == entry.size &&
                    row.mtime == entry.mtime && !behindPaths.contains(entry.path))
        }
        // For example, 100 planned files with 7 to parse gives 93 reused.
        val reusedFileCount = plan.getTotalFiles() - toParse.size
        reporter.report("Reading changed files", done = 0, total = toParse.size)

        val unchangedRows = ArrayList<FileRow>()
        val changed = ArrayList<SourceIndexer.ReadResult.Changed>()
        val skippedRows = ArrayList<FileRow>()
        val vanishedBehind = ArrayList<String>()
        val readCount = AtomicInteger()
        // coroutineScope returns only after every read batch finishes, so the loop below sees
        // complete results.
        val readOutcomes = coroutineScope {
            SourceIndexer.readBatchesOf(
                indexer, toParse, lastFiles, !versionEligible, behindPaths, readCount, reporter, this
            )
        }
        for ((path, outcome) in readOutcomes) {
            when (outcome) {
                // A null outcome matters only for behind paths, which are still reported as
                // changed; other null paths are dropped.
                null -> if (behindPaths.contains(path)) vanishedBehind.add(path)
                is SourceIndexer.ReadResult.Skipped -> skippedRows.add(outcome.row)
                is SourceIndexer.ReadResult.Unchanged -> unchangedRows.add(outcome.row)
                is SourceIndexer.ReadResult.Changed -> changed.add(outcome)
            }
        }

        val removed = plan.getRemovedPaths()
        val considered = plan.getEntries().mapTo(HashSet()) { it.path }

        // Behind paths that left the inventory, plus behind paths that could not be read.
        val unread = behindPaths.minus(considered).plus(vanishedBehind)
        timings.markPhase("read")

        // Any reparse, lag, change, skip or removal takes the full write path; otherwise only
        // timestamps are touched and the scan may be restamped.
        if (!versionEligible || searchBehindPaths != null || changed.isNotEmpty() ||
            skippedRows.isNotEmpty() || removed.isNotEmpty()
        ) {
            reporter.report("Fetching grammars", done = 0, total = 0)
            val grammars = SourceIndexer.fetchGrammarsOf(indexer, changed.map { it.language })
            val analyzers = indexer.analyzers.map { it.create() }
            val parsed = SourceIndexer.parseFilesOf(indexer, changed, grammars, skippedRows, analyzers, reporter)
            timings.markPhase("parse")
            // This is the last cancellation check; once the write below starts it runs to
            // completion even if the caller cancels.
            scope.ensureActive()
            reporter.report("Writing the index", done = 0, total = 0)
            val txId = UUID.randomUUID().toString()
            // A full reparse or a lagging search index skips the search-behind snapshot.
            val fullWrite = !versionEligible || searchBehindPaths != null
            val changedPaths = parsed.map { it.first.path } + skippedRows.map { it.path } + removed + unread
            // A full write stores an empty snapshot.
            val behindSnapshot = if (fullWrite) "" else SourceIndexer.searchBehindOf(indexer, changedPaths)
            val writeResult = withContext(NonCancellable) {
                SourceIndexer.writeIndexOf(
                    indexer, parsed, unchangedRows, skippedRows, removed, basePath, txId, behindSnapshot,
                    plan, !versionEligible, analyzers, phaseTiming, changedPaths, fullWrite, timings
                )
            }
            val stale = indexer.store.isStale()
            // A stale store reports its own unresolved count instead of the write result's, and
            // deferredCount is then null.
            val unresolvedCount = if (stale) indexer.store.unresolvedCalls() else writeResult.unresolvedCalls()
            // Optimization runs only after a full reparse.
            if (!versionEligible) {
                indexer.store.optimize()
            }
            val counts = indexer.store.counts()
            // timeMs converts nanoseconds to milliseconds, so 2_500_000_000 ns gives 2500.
            val stats = IndexStats(
                files = (counts.getValue("files") as Number).toInt(),
                symbols = (counts.getValue("symbols") as Number).toInt(),
                dbSizeBytes = indexer.backend.sizeBytes(),
                links = (counts.getValue("links") as Number).toInt(),
                chunks = parsed.size,
                filesTotal = reusedFileCount + unchangedRows.size,
                chunksFiltered = removed.size,
                skipped = (counts.getValue("skipped") as Number).toInt(),
                timeMs = (System.nanoTime() - startNanos) / 1_000_000,
                truncatedPaths = 0L
            )
            return IndexOutcome(
                stats = stats, unresolvedCalls = unresolvedCount,
                truncated = plan.isTruncated(), duplicateRoots = grammars,
                txId = txId, phaseTiming = phaseTiming,
                builtFromScanId = liveScanId,
                deferredCount = if (!stale) writeResult.deferred() else null,
                database = !fullWrite
            )
        }

        if (unchangedRows.isNotEmpty()) {
            indexer.store.touchRows(unchangedRows)
        }
        // A stale store gets a new scan id, which becomes the transaction id and sets
        // fallbackUsed; otherwise the live scan id is kept.
        val restamped = indexer.store.isStale()
        val txId = if (restamped) {
            val newScanId = UUID.randomUUID().toString()
            withContext(NonCancellable) {
                SourceIndexer.restampOf(indexer, newScanId)
            }
            newScanId
        } else {
            liveScanId
        }

        timings.markPhase("write")
        val baseline = indexer.store.counts()
        val statsOut = IndexStats(
            files = (baseline.getValue("files") as Number).toInt(),
            symbols = (baseline.getValue("symbols") as Number).toInt(),
            dbSizeBytes = indexer.backend.sizeBytes(),
            links = (baseline.getValue("links") as Number).toInt(),
            chunks = 0,
            filesTotal = plan.getTotalFiles(),
            chunksFiltered = 0,
            skipped = (baseline.getValue("skipped") as Number).toInt(),
            timeMs = (System.nanoTime() - startNanos) / 1_000_000,
            truncatedPaths = 0L
        )
        // A missing or non-integer stored value counts as 0.
        val unresolved = indexer.store.readMeta("unresolved_calls")?.toIntOrNull() ?: 0
        return IndexOutcome(
            stats = statsOut, unresolvedCalls = unresolved,
            truncated = plan.isTruncated(), duplicateRoots = emptyMap(),
            txId = txId, fallbackUsed = restamped, phaseTiming = phaseTiming,
            builtFromScanId = liveScanId,
            database = indexer.backend.isSearchCurrent()
        )
    }

}
