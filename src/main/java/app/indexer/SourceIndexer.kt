package app.indexer

import com.altatix.client.response.IndexStats
import com.altatix.codeindexer.IndexOutcome
import com.altatix.codeindexer.inventory.InventoryEntry
import com.altatix.codeindexer.inventory.InventoryResult
import com.altatix.codeindexer.model.FileRow
import com.altatix.codeindexer.search.SearchBehind
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedSource
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore

class SourceIndexer(
    internal val store: SymbolKinds,
    internal val backend: ChunkIndex,
    internal val sources: List<SchemaDefinition> = emptyList(),
    internal val sliceSize: Int = 256,
    internal val writeGate: ChangeTracker = ChangeTracker(),
    private val aheadCount: Int = 8,
) {

    init {
        // Both values are used as sizes: sliceSize by chunked and aheadCount as semaphore permits,
        // which need at least 1.
        require(sliceSize > 0) { "slice must be positive, got $sliceSize" }
        require(aheadCount > 0) { "ahead must be positive, got $aheadCount" }
    }

    /**
     * Indexes the tree under [path] on the IO dispatcher. [fullScan] starts a fresh scan instead
     * of continuing an interrupted one; progress goes to [reporter].
     */
    suspend fun index(
        path: Path,
        fullScan: Boolean,
        selected: Collection<String>,
        reporter: Reporter,
    ): IndexOutcome = withContext(Dispatchers.IO) {
        IndexOutcomeBuilder(reporter, this@SourceIndexer, path, fullScan, selected.ifEmpty { null }).runIndexing(this)
    }

    internal fun encodeSearchBehind(paths: Collection<String>): String {
        val base = backend.getCurrentScanId()
        val prior = SearchBehind.decode(store.getMetadataValue("search_behind"))
        // Paths recorded against another base are dropped.
        val union = (prior?.takeIf { it.base == base }?.paths ?: emptySet()) + paths
        return SearchBehind(base, union).encode()
    }

    /** Walks the tree from disk and plans an incremental index over every path found. */
    internal fun planFromInventory(path: Path): IndexPlan {
        val scan = InventoryScanner.scan(path)
        val allRows = store.getAllFiles()
        val presentPaths = scan.entries.map { it.path }.toSet()
        // Stored paths no longer found on disk.
        val removedPaths = allRows.keys - presentPaths
        return IndexPlan(scan.entries, allRows, removedPaths, scan.entries.size, scan.truncated, full = true)
    }

    /** Plans a scoped read covering only the selected paths, or returns null when the set is too large. */
    internal fun planSelected(path: Path, selected: Collection<String>): IndexPlan? {
        val targets = selected
            .mapNotNull { InventoryScanner.lookup(path, it) }.toSet()

        // Lookups that resolve to nothing are dropped before the 2000 limit is checked.
        return if (targets.size > 2000) {
            null // too many targets
        } else {
            val rows = store.getFilesByPaths(targets)
            val cache = PathCache(path)
            val selectedEntries = targets.mapNotNull { InventoryScanner.entryFor(path, it, cache) }

            val entries = selectedEntries.distinctBy { it.path }.sortedWith(PathComparator())
            val entryPaths = entries.map { it.path }.toSet()
            val toDelete = rows.keys - entryPaths
            // Example: 100 stored files, 3 new paths and 1 removed give 102.
            val totalFiles = store.countFiles() + (entryPaths - rows.keys).size - toDelete.size
            if (totalFiles > InventoryScanner.MAX_FILES) {
                null // the index would grow too large
            } else {
                // A scoped plan does not rescan, so the truncated flag comes from the last stored
                // value.
                val partial = store.getMetadataValue("truncated") == "true"
                IndexPlan(entries, rows, toDelete, totalFiles, partial, full = false)
            }
        }
    }

    /** Decides whether a file is reused from cache, parsed as new, or skipped as binary or oversized. */
    internal fun classifyFile(entry: InventoryEntry, existing: FileRow?, fullScan: Boolean): FileOutcome? {
        // Files over 1,000,000 bytes are never read, so their row has an empty hash and zero
        // lines.
        return if (entry.size > 1_000_000L) {
            FileOutcome.Skipped(
                FileRow(
                    path = entry.path,
                    language = entry.language.id,
                    size = entry.size,
                    mtime = entry.mtime,
                    hash = "",
                    lines = 0,
                    skipped = "Larger than 1 MB",
                ),
            )
        } else {
            // A read failure returns null, which drops the file from the session.
            val bytes = runCatching { Files.readAllBytes(entry.absolute) }.getOrNull()
            if (bytes == null) {
                null
            } else {
                val hash = digestHex(bytes)
                when {
                    // A row stored as skipped is never reused, so such files are examined again
                    // once they are under the size limit.
                    !fullScan && existing != null && existing.hash == hash && existing.skipped == null ->
                        FileOutcome.Reused(existing.copy(size = entry.size, mtime = entry.mtime))

                    looksBinary(bytes) ->
                        FileOutcome.Skipped(
                            FileRow(
                                path = entry.path,
                                language = entry.language.id,
                                size = entry.size,
                                mtime = entry.mtime,
                                hash = hash,
                                lines = 0,
                                skipped = "Binary",
                            ),
                        )

                    else -> FileOutcome.Pending(entry, bytes, hash)
                }
            }
        }
    }

    // Parses one file into its row and, unless the file is skipped, its tree.
    internal fun parseOne(
        entry: InventoryEntry,
        bytes: ByteArray,
        hash: String,
        overrides: Map<String, String>,
        migrators: List<Migrator>,
    ): Pair<FileRow, ParsedSource?> {
        val text = String(bytes, Charsets.UTF_8)
        val markupOverride = if (entry.language in Language.MARKUP) {
            // The typescript override applies only when the text has lang="ts or lang='ts; the
            // javascript override wins when both exist.
            overrides["javascript"] ?: overrides["typescript"]?.takeIf { text.contains("lang=\"ts") || text.contains("lang='ts") }
        } else {
            null
        }
        val skipReason = overrides[entry.language.id] ?: markupOverride
        // Counts newline characters plus one: "a\nb\n" gives 3 and an empty file gives 1.
        val lines = text.count { it == '\n' } + 1
        val row = FileRow(
            path = entry.path,
            language = entry.language.id,
            size = entry.size,
            mtime = entry.mtime,
            hash = hash,
            lines = lines,
            skipped = skipReason,
        )
        return if (skipReason != null) {
            row to null
        } else {
            try {
                val source = ParserPool.parse(entry.path, entry.language, text) { l, ctx ->
                    feedReaders(migrators, entry, l, ctx)
                }
                row.copy(hasError = source.hasError, pkg = source.pkg) to source
            } catch (e: Exception) {
                System.err.println("Skipped ${entry.path}: ${e::class.simpleName}: ${e.message?.take(200)}")
                // A parse failure keeps the row but marks it skipped, so it is stored without a
                // tree.
                row.copy(skipped = "Could not parse: ${e::class.simpleName}") to null
            }
        }
    }

    /** Lets each [Migrator] read the parsed tree; a failing one is logged and the rest go on. */
    private fun feedReaders(migrators: List<Migrator>, entry: InventoryEntry, language: Language, ctx: AnalysisContext) {
        migrators.forEach { m ->
            try {
                // Each migrator is isolated, so one failure does not stop the rest from reading
                // this file.
                m.analyzeProject(entry.path, language, ctx)
            } catch (e: Exception) {
                System.err.println("Read nothing more from ${entry.path}: ${e::class.simpleName}: ${e.message?.take(200)}")
            }
        }
    }

    /** Parses pending files in parallel, reporting progress, and returns those with a usable tree. */
    internal suspend fun parseAll(
        pending: List<FileOutcome.Pending>,
        overrides: Map<String, String>,
        rows: MutableList<FileRow>,
        migrators: List<Migrator>,
        reporter: Reporter,
    ): List<Pair<FileRow, ParsedSource>> {
        // Atomic because the parse tasks may report from several threads at once.
        val done = AtomicInteger()
        reporter.report("Parsing", 0, pending.size)
        val results = coroutineScope {
            ParseAllTask(pending, this@SourceIndexer, overrides, migrators, done, pending.size, reporter).runSuspend(this)
        }
        // Error-recovered parses keep their tree with hasError set; only skipped files lack a tree.
        rows += results.filter { it.second == null }.map { it.first }
        return results.mapNotNull { (row, source) -> source?.let { row to it } }
    }

    internal fun languageOverrides(entries: List<InventoryEntry>): Map<String, String> {
        val langs = entries.map { it.language.id }.toSet()
        // Markup files may embed JavaScript or TypeScript.
        val sampled = if (entries.any { it.language in Language.MARKUP }) {
            // Markup files may embed script, so both script languages are requested even when no
            // script file is present.
            langs + setOf("javascript", "typescript")
        } else {
            langs
        }
        return LanguageIds.normalize(sampled)
    }

    // Sends one batch's chunks to the search backend; on incremental runs the chunks of its files
    // are removed in the same call. Returns the elapsed milliseconds.
    internal suspend fun syncChunks(session: IndexSession, incremental: Boolean): Long {
        val startedAt = System.nanoTime()
        val removeFirst = if (incremental) {
            // Unparsed rows are included so a file that is now skipped loses its old chunks;
            // carried rows are left out, so their chunks stay.
            session.parsed.map { it.first.path } + session.skipped.map { it.path }
        } else {
            emptyList()
        }
        val toAdd = session.parsed.flatMap { (_, source) ->
            source.chunks.map { it to source.language.id }
        }
        backend.replaceChunks(removeFirst, toAdd)
        return (System.nanoTime() - startedAt) / 1_000_000
    }

    /**
     * Orders parse work: by mtime when the files spread over many minutes, otherwise the paths
     * listed by [SourceCache] go first.
     */
    private fun prioritizeByMtime(path: Path, entries: List<InventoryEntry>): List<InventoryEntry> {
        return if (entries.size < 2) {
            entries
        } else {
            // Group files by the minute they were modified in.
            val buckets = entries.groupBy { it.mtime / 60_000L }
            val largest = buckets.values.maxOf { it.size }
            // True when no single minute holds more than half the files. Example: 10 files with 5
            // in one minute sort by minute of mtime, and with 6 they use the cache ranking.
            if (largest * 2 <= entries.size) {
                entries.sortedWith(MtimeComparator())
            } else {
                // Most files share a minute, so the listed paths decide which files parse first.
                val recent = runCatching {
                    // Any failure to open or read the cache leaves no ranking, so the order falls
                    // back to mtime.
                    SourceCache.open(path)?.use { cache -> cache.take(100) }
                }.getOrNull() ?: emptyList()
                val rank = LinkedHashMap<String, Int>()
                // A path listed twice keeps its later index.
                recent.forEachIndexed { i, p -> rank[p] = i }

                // Unlisted paths rank after every listed one; ties go newest minute first.
                entries.sortedWith(TieBreakMtimeComparator(RankComparator(rank)))
            }
        }
    }

    internal suspend fun runIndex(
        path: Path,
        fullScan: Boolean,
        inventory: InventoryResult,
        reporter: Reporter,
        timer: PhaseTimer,
    ): IndexOutcome = coroutineScope {
        // An interrupted run leaves its scan id under "loading". A rerun under the same parser
        // version continues that scan if the backend still reports its id or its "id/loaded"
        // position key; otherwise a fresh scan starts.
        val loadingId = store.getMetadataValue("loading")
        val resume = !fullScan &&
            loadingId != null &&
            store.getMetadataValue("parser_version") == parserVersion &&
            backend.readScanId()
                ?.let { key ->
                    key == loadingId ||
                        key == joinKey(loadingId, store.getMetadataValue("loaded")?.toIntOrNull() ?: 0)
                }
                ?: false
        // resume is true only when loadingId is non-null, so the assertion holds.
        val scanId = if (resume) loadingId!! else UUID.randomUUID().toString()

        if (!resume) {
            // A fresh scan starts its backend position at "<scanId>/0".
            backend.rebuildIndex(joinKey(scanId, 0))
            store.startLoad(
                scanId,
                mapOf("parser_version" to parserVersion, "root" to path.toString()),
            )
        }

        // A missing or non-numeric "loaded" value counts as 0. It counts the written batches.
        val loadedCount = Ref.IntRef()
        loadedCount.element = if (resume) store.getMetadataValue("loaded")?.toIntOrNull() ?: 0 else 0
        val existingFiles = if (resume) store.getAllFiles() else emptyMap<String, FileRow>()
        // Files stored with unchanged size and mtime are not read again.
        val todo = inventory.entries.filter { entry ->
            val persisted = existingFiles[entry.path]
            !(resume && persisted != null && persisted.size == entry.size && persisted.mtime == entry.mtime)
        }
        val entries = prioritizeByMtime(path, todo)
        // existingFiles is empty unless resuming, so deleted is empty on a fresh scan.
        val deleted = existingFiles.keys - inventory.entries.map { it.path }.toSet()

        timer.markPhase("begin")
        reporter.report("Fetching grammars", 0, 0)
        val overrides = languageOverrides(entries)
        val total = entries.size
        reporter.report("Parsing", 0, total)

        var persisted = 0
        var carried = 0
        var parsedCount = 0
        val searchBesideMs = Ref.LongRef()
        val rowsMs = Ref.LongRef()
        val searchWaitMs = Ref.LongRef()
        val lastRefresh = Ref.LongRef()
        var waitNanos = 0L
        // Paths whose rows reached the store.
        val written = HashSet<String>()
        val sentPaths = ConcurrentHashMap.newKeySet<String>()
        val completedBatches = Channel<Batch>(Channel.UNLIMITED)
        // One permit per slice in flight; it is released once the slice's batch is written.
        val producerAheadSlices = Semaphore(aheadCount)
        writeGate.setEnabled(true)

        // The producer hands its own scope on, so each slice's work is its child and the channel
        // closes only after the last send. The chunk write runs beside the next slice's parsing;
        // on resume it first removes the old chunks of these files.
        val producer = launch {
            BatchProducer(entries, this@SourceIndexer, producerAheadSlices, existingFiles, overrides, completedBatches, resume, sentPaths)
                .runSuspend(this)
        }
        // Closing with the producer's cause ends the consumer loop normally after the last slice,
        // or makes it rethrow the producer's failure.
        producer.invokeOnCompletion { completedBatches.close(it) }
        val pending = Ref.ObjectRef<Batch?>()

        try {
            try {
                var waitStart = System.nanoTime()
                for (first in completedBatches) {
                    // The batch sits in pending until it is in batches, so a throw from
                    // ensureActive below still lets the catch await its chunk write.
                    pending.element = first
                    waitNanos += System.nanoTime() - waitStart
                    ensureActive()
                    val batches = mutableListOf(first)
                    pending.element = null
                    // Take whatever else is already waiting, up to `ahead` batches.
                    while (batches.size < aheadCount) {
                        // tryReceive never waits, so only batches already finished join this
                        // write.
                        batches += completedBatches.tryReceive().getOrNull() ?: break
                    }
                    // Writing and counting cannot be cut short, so loadedCount always matches the
                    // batches written once their chunk writes finished; a failed chunk write
                    // takes the catch path below.
                    withContext(NonCancellable) {
                        BatchRunner(batches, this@SourceIndexer, loadedCount, rowsMs, searchWaitMs, searchBesideMs, lastRefresh, written)
                            .invokeTyped(this)
                    }
                    for (batch in batches) {
                        persisted += batch.session.parsed.size
                        carried += batch.session.touched.size
                        parsedCount += batch.count
                        // A permit is returned only after its batch's chunk write was awaited and
                        // counted, so at most aheadCount slices are built but not yet consumed.
                        producerAheadSlices.release()
                    }
                    reporter.report("Parsing", parsedCount, total)
                    waitStart = System.nanoTime()
                }
                ensureActive()
            } catch (e: Throwable) {
                // On any failure the producer stops, every queued chunk write is awaited, the
                // search index commits the position "<scanId>/<loaded>", and loadedCount is
                // stored as "loaded" so a rerun can resume from there.
                withContext(NonCancellable) {
                    BatchReceiver(pending, completedBatches, sentPaths, producer, written, this@SourceIndexer, scanId, loadedCount)
                        .invokeTyped(this)
                    store.putMetadata(mapOf("loaded" to loadedCount.element.toString()))
                }
                throw e
            }
        } finally {
            // Runs on every exit, including failure and cancellation.
            writeGate.setEnabled(false)
        }
        timer.markPhase("read, parse and write")
        timer.phaseTimes()["of it, waiting for parses"] = waitNanos / 1_000_000
        timer.phaseTimes()["of it, rows"] = rowsMs.element
        timer.phaseTimes()["of it, waiting for search"] = searchWaitMs.element
        timer.phaseTimes()["search, beside the rows"] = searchBesideMs.element
        reporter.report("Linking", 0, 0)

        // The search commit and the link run even if the caller is cancelling; the link returns
        // the unresolved calls.
        val unresolvedCount = withContext(NonCancellable) {
            CommitStep(this@SourceIndexer, deleted, scanId, timer, path, inventory).runSuspend(this)
        }

        store.compactIfFragmented()
        timer.markPhase("settle")
        val counts = store.getTableCounts()
        val stats = IndexStats(
            files = counts.getValue("files"),
            symbols = counts.getValue("symbols"),
            chunks = backend.countDocuments(),
            links = counts.getValue("links"),
            persisted = persisted,
            cached = inventory.entries.size - total + carried,
            chunkOrphans = deleted.size,
            skipped = counts.getValue("skipped"),
            elapsedMs = (System.nanoTime() - timer.startNanos()) / 1_000_000,
            freedBytes = 0L,
        )
        IndexOutcome(
            stats = stats,
            unresolved = unresolvedCount,
            truncated = inventory.truncated,
            unavailable = overrides,
            scanId = scanId,
            phases = timer.phaseTimes(),
        )
    }

    /** Classifies and parses one slice of entries in parallel and groups the results. */
    internal suspend fun buildSession(
        entries: List<InventoryEntry>,
        existingRows: Map<String, FileRow>,
        overrides: Map<String, String>,
    ): IndexSession = coroutineScope {
        // Each slice gets its own migrators, shared by that slice's parallel parses.
        val migrators = sources.map { it.migrator() }
        val results = entries.map { entry ->
            async(ParserPool.dispatcher()) {
                // An unchanged hash always reuses the stored row.
                FileEntryProcessor(existingRows, entry, this@SourceIndexer, overrides, migrators).runSuspend(this)
            }
        }.awaitAll()
        val done = results.filterNotNull()
        val parsed = done.mapNotNull { r -> r.source?.let { r.row to it } }
        // Carried rows are kept apart so they are neither counted as unparsed nor listed in paths.
        val unparsedRows = done.filter { it.source == null && !it.carried }.map { it.row }
        val carriedRows = done.filter { it.carried }.map { it.row }
        val paths = done.filter { !it.carried }.map { it.row.path }
        // Keyed by object identity, so each parsed tree maps to its own bodies.
        val bodies = IdentityHashMap<ParsedSource, List<SymbolBody>>()
        done.forEach { r -> r.source?.let { bodies[it] = r.bodies } }
        IndexSession(parsed, unparsedRows, carriedRows, paths, migrators, bodies)
    }

    internal class PhaseTimer {
        private val startNanos: Long = System.nanoTime()
        private var lastMarkNanos: Long = startNanos
        private val phaseTimeMap: LinkedHashMap<String, Long> = LinkedHashMap()

        fun startNanos(): Long = startNanos

        fun phaseTimes(): LinkedHashMap<String, Long> = phaseTimeMap

        /** Records the elapsed milliseconds since the previous mark under [label]. */
        fun markPhase(label: String) {
            val now = System.nanoTime()
            // Example: marks at 0 ms and 1500 ms store 1500 under the second label; reusing a
            // label overwrites it.
            phaseTimeMap[label] = (now - lastMarkNanos) / 1_000_000
            lastMarkNanos = now
        }
    }

    internal class IndexPlan(
        val entries: List<InventoryEntry>,
        val rowsByPath: Map<String, FileRow>,
        val removedPaths: Set<String>,
        val totalFiles: Int,
        val truncated: Boolean,
        val full: Boolean,
    )

    internal sealed interface FileOutcome {
        class Pending(val entry: InventoryEntry, val bytes: ByteArray, val hash: String) : FileOutcome
        class Reused(val row: FileRow) : FileOutcome
        class Skipped(val row: FileRow) : FileOutcome
    }

    /** A written slice: its file count, its session, and the chunk write returning elapsed milliseconds. */
    internal class Batch(val count: Int, val session: IndexSession, val future: Deferred<Long>)

    internal class ParseResult(
        val row: FileRow,
        val source: ParsedSource? = null,
        val carried: Boolean = false,
        val bodies: List<SymbolBody> = emptyList(),
    )

    companion object {
        // Version of the parsing code; a run under another version starts a fresh scan.
        private val PARSER_VERSION = "13.3"
        /**
         * Each thread gets its own digest because MessageDigest instances cannot be shared across
         * concurrent parses.
         */
        private val DIGESTS: ThreadLocal<MessageDigest> = ThreadLocal.withInitial { newSha256() }
        private val HEX: HexFormat = HexFormat.of()

        private fun newSha256(): MessageDigest = MessageDigest.getInstance("SHA-256")

        val parserVersion: String
            get() = PARSER_VERSION

        internal fun joinKey(base: String, n: Int): String = "$base/$n"

        internal fun looksBinary(bytes: ByteArray): Boolean {
            var i = 0
            // Any zero byte in the first 8000 bytes marks the file binary; an empty file is not
            // binary.
            val limit = minOf(bytes.size, 8000) // inspect a bounded prefix
            var binary = false
            while (i < limit && !binary) {
                if (bytes[i] == 0.toByte()) binary = true
                i += 1
            }
            return binary
        }

        fun digestHex(bytes: ByteArray): String {
            val digest = DIGESTS.get()
            // Reset in case an earlier use on this thread left partial input.
            digest.reset()
            // The first 16 of the 32 SHA-256 bytes give a 32-character hex string.
            return HEX.formatHex(digest.digest(bytes), 0, 16) // hex of the first 16 digest bytes
        }
    }
}
