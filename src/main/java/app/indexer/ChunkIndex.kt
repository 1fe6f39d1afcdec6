/*
 * Keeps an on-disk Lucene index of parsed source chunks and answers ranked text searches, exact
 * id, symbol and path lookups, symbol existence checks and line-level matches over it. One
 * IndexWriter and one SearcherManager share an FSDirectory. Every search acquires a searcher
 * through withSearcherBlocking, and writes go straight to the writer. indexChunks either commits a
 * scan id at once or stages it for commitIfDirty, and bulk writes, commits and close run one at a
 * time under a mutex. The companion builds the analyzers and the word-boundary, definition-line,
 * test-path and path-depth helpers that searching and ranking use.
 */
package app.indexer

import com.altatix.codeindexer.search.ChunkLineMatch
import com.altatix.codeindexer.search.ChunkRow
import com.altatix.sourceparser.parse.ParsedChunk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.lucene.analysis.Analyzer
import org.apache.lucene.analysis.CharArraySet
import org.apache.lucene.analysis.LowerCaseFilter
import org.apache.lucene.analysis.StopFilter
import org.apache.lucene.analysis.TokenStream
import org.apache.lucene.analysis.core.FlattenGraphFilter
import org.apache.lucene.analysis.en.EnglishAnalyzer
import org.apache.lucene.analysis.en.PorterStemFilter
import org.apache.lucene.analysis.miscellaneous.KeywordRepeatFilter
import org.apache.lucene.analysis.miscellaneous.RemoveDuplicatesTokenFilter
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.NumericDocValuesField
import org.apache.lucene.document.StoredField
import org.apache.lucene.document.StringField
import org.apache.lucene.document.TextField
import org.apache.lucene.index.ConcurrentMergeScheduler
import org.apache.lucene.index.IndexReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.index.Term
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.BoostQuery
import org.apache.lucene.search.DisjunctionMaxQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.Query
import org.apache.lucene.search.SearcherFactory
import org.apache.lucene.search.SearcherManager
import org.apache.lucene.search.Sort
import org.apache.lucene.search.SortField
import org.apache.lucene.search.TermQuery
import org.apache.lucene.store.FSDirectory
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Owns the directory, writer and searcher manager for one index path; close or releaseResources
 * must be called to let them go.
 */
class ChunkIndex(path: Path) : AutoCloseable {
    private val directory: FSDirectory
    private val writer: IndexWriter
    private val searcherManager: SearcherManager

    init {
        // The directory is opened outside the try, so if this call fails there is nothing yet to
        // clean up.
        val openedDirectory = FSDirectory.open(path)
        // If any later step fails, close what was already opened and keep
        // those close failures as suppressed exceptions.
        val openedWriter = try {
            // CREATE_OR_APPEND reuses an existing index at the path or creates an empty one;
            // indexAnalyzer analyzes every TextField written later.
            IndexWriter(
                openedDirectory,
                IndexWriterConfig(indexAnalyzer)
                    .setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND)
                    // Steady-state buffer; bulk writes raise it temporarily.
                    .setRAMBufferSizeMB(16.0)
                    // Don't wait for background merges when a full flush ends.
                    .setMaxFullFlushMergeWaitMillis(0)
                    .setMergeScheduler(
                        ConcurrentMergeScheduler().apply {
                            // Merge defaults for non-spinning storage.
                            setDefaultMaxMergesAndThreads(false)
                            // Merges are not rate-limited on IO.
                            disableAutoIOThrottle()
                        },
                    ),
            )
        } catch (e: Throwable) {
            // Only the directory exists at this point, so only the directory is closed; the
            // original failure is rethrown with any close failure attached.
            runCatching { openedDirectory.close() }.exceptionOrNull()?.let { e.addSuppressed(it) }
            throw e
        }
        val openedSearcherManager = try {
            // A SearcherManager built on the writer yields near-real-time searchers, which see
            // uncommitted writer changes once refreshed.
            SearcherManager(openedWriter, PlainSearcherFactory())
        } catch (e: Throwable) {
            // Tear down in reverse order of opening: writer first, then directory.
            runCatching { openedWriter.close() }.exceptionOrNull()?.let { e.addSuppressed(it) }
            runCatching { openedDirectory.close() }.exceptionOrNull()?.let { e.addSuppressed(it) }
            throw e
        }
        // The fields are assigned only after all three resources opened, so a half-built instance
        // is never left behind.
        directory = openedDirectory
        writer = openedWriter
        searcherManager = openedSearcherManager
    }

    /**
     * Last committed scan id, seeded from the writer's commit data when the instance is built; it
     * changes only after a commit succeeds. Volatile lets getCurrentScanId on other threads see
     * updates made under the mutex.
     */
    @Volatile
    private var currentScanId: String? = readScanId()
    /**
     * True while writes staged by indexChunks with commitNow false wait for commitIfDirty.
     */
    private val dirty = AtomicBoolean(false)

    // Serializes bulk writes, commits and close against each other.
    private val mutex = Mutex()

    /**
     * numDocs counts live documents in the currently acquired searcher, so writer changes show up
     * only after a refresh.
     */
    fun countDocuments(): Int =
        withSearcherBlocking { searcher -> searcher.indexReader.numDocs() }

    // BM25 full-text search: each query term becomes a DisjunctionMaxQuery
    // over `symbol` (boosted), `path_text` (boosted) and `text`.
    // Returns (row, score) pairs.
    fun searchChunks(query: String, limit: Int): List<Pair<ChunkRow, Float>> {
        // A non-positive limit gives no results and never touches the index.
        if (limit <= 0) return emptyList()
        // The search analyzer removes stop words, so a question made only of stop words, such as
        // "how does it work", yields no terms and an empty result.
        val terms = SearchText.tokenizeTerms(query)
        if (terms.isEmpty()) return emptyList()
        val builder = BooleanQuery.Builder()
        for (term in terms) {
            // Symbol hits weigh 4x, path hits 2x, body text 1x.
            val disjunction = DisjunctionMaxQuery(
                listOf(
                    BoostQuery(TermQuery(Term("symbol", term)), 4.0f),
                    BoostQuery(TermQuery(Term("path_text", term)), 2.0f),
                    TermQuery(Term("text", term)),
                ),
                // tie-breaker: the max-scoring sub-query dominates but a
                // 10% contribution from the others still rewards docs that
                // hit multiple fields.
                0.1f,
            )
            // With SHOULD clauses alone a chunk needs only one matching term, and each further
            // matching term adds to its score.
            builder.add(disjunction, BooleanClause.Occur.SHOULD)
        }
        val luceneQuery = builder.build()
        return withSearcherBlocking { searcher ->
            searcher.search(luceneQuery, limit).scoreDocs.map { hit ->
                val doc = searcher.storedFields().document(hit.doc)
                // Each row is paired with its raw BM25 score, and rows stay in Lucene's score
                // order.
                toChunkRow(doc) to hit.score
            }
        }
    }

    /**
     * id is an untokenized StringField, so only an exact id matches; several hits resolve to the
     * lowest start line.
     */
    fun findById(id: String): ChunkRow? =
        searchFirstMatch(TermQuery(Term("id", id)))

    fun findBySymbolId(symbolId: String): ChunkRow? =
        searchFirstMatch(TermQuery(Term("symbol_id", symbolId)))

    // Prefers the chunk of the path without a symbol id, else its first chunk.
    fun findFirstInPath(path: String): ChunkRow? =
        withSearcherBlocking { searcher ->
            val sort = Sort(SortField("start_sort", SortField.Type.INT))
            // Only the 200 chunks with the lowest start lines are considered, so a symbol-free
            // chunk beyond them is never preferred.
            searcher.search(TermQuery(Term("path", path)), 200, sort).scoreDocs
                .map { hit -> toChunkRow(searcher.storedFields().document(hit.doc)) }
                .let { rows -> rows.firstOrNull { row -> row.symbolId == null } ?: rows.firstOrNull() }
        }

    // Returns the candidates that occur as whole words in some indexed chunk text.
    fun findMatchingSymbols(candidates: Collection<String>, scope: Collection<String>): Set<String> {
        // No candidates means no search at all.
        if (candidates.isEmpty()) return emptySet()
        // Scope entries ending in "/." are dropped, duplicates are removed and at most 30 are kept
        // as path boosts.
        val safeScope = scope
            .filter { !it.endsWith("/.") }
            .distinct()
            .take(30)

        return withSearcherBlocking { searcher ->
            val reader = searcher.indexReader
            // Duplicate candidates are checked once, and the result holds each matching candidate
            // once.
            candidates.distinct().mapNotNullTo(mutableSetOf()) { candidate ->
                // Multi-line candidates are never looked up.
                if (candidate.contains('\n')) return@mapNotNullTo null
                // Tokens come from IdentifierTokenizer and are only lowercased: no word splitting
                // or stemming, length at least 2, at most 12.
                val tokens = SearchText.tokenizeIdentifiers(candidate)
                if (tokens.isEmpty()) return@mapNotNullTo null

                // Fast-path reject via postings: if any token never occurs
                // in the `text` field, no chunk can match all of them.
                val allTokensInPostings = tokens.all { token ->
                    reader.docFreq(Term("text", token)) > 0
                }
                // docFreq can still count deleted documents, so this check only rejects a
                // candidate and never confirms one.
                if (!allTokensInPostings) return@mapNotNullTo null

                // Verify via containsWord so substring-only hits like
                // `store` in `DataStore` are rejected.
                val scoped = searcher.search(buildScopedQuery(tokens, safeScope), 24).scoreDocs
                val matched = scoped.any { hit ->
                    val text = searcher.storedFields().document(hit.doc).get("text").orEmpty()
                    // The check runs on the raw candidate, and String.indexOf is case-sensitive.
                    SearchText.containsWord(text, candidate)
                }
                if (matched) candidate else null
            }
        }
    }

    fun findLineMatches(
        query: String,
        scope: Collection<String>,
        limit: Int,
    ): List<ChunkLineMatch> {
        // No identifier tokens, a non-positive limit or a multi-line query gives an empty list.
        val terms = SearchText.tokenizeIdentifiers(query)
        if (terms.isEmpty() || limit <= 0 || query.contains('\n')) return emptyList()
        val safeScope = scope
            .filter { !it.endsWith("/.") }
            .distinct()
            .take(30)

        val luceneQuery = buildScopedQuery(terms, safeScope)
        // Fetches six chunks per wanted line, at least 48: limit 5 gives 30, raised to 48, and
        // limit 20 gives 120. Long math keeps a huge limit from overflowing before the clamp.
        val maxDocs = (limit.toLong() * 6).coerceIn(48, Int.MAX_VALUE.toLong()).toInt()
        val rows = withSearcherBlocking { searcher ->
            searcher.search(luceneQuery, maxDocs).scoreDocs.map { hit ->
                toChunkRow(searcher.storedFields().document(hit.doc))
            }
        }

        // Keys of the form "path:line" let overlapping chunks report the same source line only
        // once.
        val seen = HashSet<String>()
        val matches = mutableListOf<ChunkLineMatch>()
        for (row in rows) {
            row.text.split('\n').forEachIndexed { offset, rawLine ->
                if (!SearchText.containsWord(rawLine, query)) return@forEachIndexed
                val line = row.startLine + offset
                val key = "${row.path}:$line"
                if (!seen.add(key)) return@forEachIndexed
                val trimmed = rawLine.trim()
                // The preview is the trimmed line cut to 140 characters, and declarationLike is
                // judged on that trimmed text.
                matches += ChunkLineMatch(
                    path = row.path,
                    line = line,
                    kind = row.kind,
                    symbol = row.symbolName,
                    preview = trimmed.take(140),
                    declarationLike = SearchText.isDefinitionLine(trimmed, query),
                )
            }
        }

        // Ranks lines sharing deeper directories with the full scope first, then non-test paths,
        // then declaration-like lines, then by path and line, and keeps the first limit.
        return matches.sortedWith(
            compareByDescending<ChunkLineMatch> { SearchText.commonPrefixDepth(it.path, scope) }
                .thenBy { if (SearchText.isTestPath(it.path)) 1 else 0 }
                .thenBy { if (it.declarationLike) 0 else 1 }
                .thenBy { it.path }
                .thenBy { it.line },
        ).take(limit)
    }

    // Write phase: deletes the given paths and adds the batch of chunks to
    // the open IndexWriter but does NOT commit.
    suspend fun replaceChunks(paths: Collection<String>, chunks: List<Pair<ParsedChunk, String>>) {
        // Large batches get a bigger in-heap flush buffer until the next commit.
        if (chunks.size >= 500 && writer.config.ramBufferSizeMB < 128.0) {
            // The live config change holds until the next commit, where commitScanId or
            // commitIfDirty puts it back to 16MB.
            writer.config.setRAMBufferSizeMB(128.0)
        }
        if (paths.isNotEmpty()) {
            // Deletes by exact path term; Lucene applies them only to documents added before this
            // call, so the chunks added below for the same paths survive.
            writer.deleteDocuments(*paths.map { path -> Term("path", path) }.toTypedArray())
        }
        // Build and add documents in slices of 500 on the default dispatcher.
        coroutineScope {
            // Each slice of 500 runs as its own coroutine and addDocument is called concurrently.
            // coroutineScope waits for all of them and rethrows the first failure after cancelling
            // the rest, and document order across slices is not fixed.
            chunks.chunked(500).forEach { slice ->
                launch(Dispatchers.Default) {
                    for ((chunk, language) in slice) {
                        writer.addDocument(toDocument(chunk, language))
                    }
                }
            }
        }
    }

    // Under the mutex: optionally wipe the index, write the chunks, then
    // either commit the scan id now or stage it for commitIfDirty.
    // After any failure the dirty flag says whether the writer still holds uncommitted changes.
    suspend fun indexChunks(paths: Collection<String>, chunks: List<Pair<ParsedChunk, String>>, scanId: String, commitNow: Boolean, deleteFirst: Boolean = false) {
        // Mutex is not reentrant, so nothing called inside may take it again; the private helpers
        // used here do not.
        mutex.withLock {
            try {
                // deleteAll also drops documents staged earlier, and the flag is set again below
                // or cleared by the commit.
                if (deleteFirst) deleteAllDocuments()
                replaceChunks(paths, chunks)
                // commitScanId runs under this mutex, which it relies on, and it also refreshes
                // searchers.
                if (commitNow) commitScanId(scanId)
                else {
                    // The scan id is only staged: it is written at the next writer commit, and
                    // currentScanId keeps the old value until then.
                    writer.setLiveCommitData(mapOf("scan" to scanId).entries)
                    dirty.set(true)
                    // Refreshing makes the new chunks searchable before they are committed.
                    searcherManager.maybeRefreshBlocking()
                }
            } catch (e: Throwable) {
                // Earlier staged writes and the part of this write already applied stay in the
                // writer, so commitIfDirty still commits them.
                dirty.set(writer.hasUncommittedChanges())
                // The original failure is rethrown once the flag reflects the writer's state.
                throw e
            }
        }
    }

    // Wipe everything and write a fresh scan_id in a single commit.
    suspend fun rebuildIndex(scanId: String) {
        // The wipe and the new scan id land in one commit, and the refresh inside commitScanId
        // shows an empty index to later searches.
        mutex.withLock {
            deleteAllDocuments()
            commitScanId(scanId)
        }
    }

    // Commit a scan_id without writing new docs.
    suspend fun commitScanIdLocked(scanId: String) {
        // The same commit as in indexChunks, taken under the mutex for callers outside it.
        mutex.withLock { commitScanId(scanId) }
    }

    // Commits staged writes if there are any; returns whether it committed.
    suspend fun commitIfDirty(): Boolean {
        mutex.withLock {
            // Without staged writes nothing is committed and the buffer size is left alone.
            if (!dirty.get()) return false
            // The commit persists the commit data staged by indexChunks, so readScanId then
            // returns the staged scan id.
            writer.commit()
            // Drop the bulk-write buffer back to the steady-state 16MB.
            writer.config.setRAMBufferSizeMB(16.0)
            // currentScanId is read back from the writer instead of being passed in, so it matches
            // whatever was actually committed.
            currentScanId = readScanId()
            // Searchers are not refreshed here; the staged documents were already made visible
            // when they were written.
            dirty.set(false)
            return true
        }
    }

    // Reflect the last COMMITTED scan_id, not the pending one.
    fun getCurrentScanId(): String? = currentScanId
    /**
     * True between a staged indexChunks call and the next successful commit.
     */
    fun isDirty(): Boolean = dirty.get()

    /**
     * Callers either commit right after (rebuildIndex) or go on to stage writes that set the flag
     * again (indexChunks).
     */
    private fun deleteAllDocuments() {
        dirty.set(false)
        writer.deleteAll()
    }

    /**
     * Makes writer changes visible to later searches without committing them.
     */
    fun refreshSearcher() { searcherManager.maybeRefreshBlocking() }

    /**
     * Callers must hold the mutex; indexChunks, rebuildIndex and commitScanIdLocked all do.
     */
    private fun commitScanId(scanId: String) {
        // On a failed commit, restore the previous commit data (best effort)
        // before rethrowing.
        val prevUserData = writer.liveCommitData
        // The old commit data is captured before it is overwritten, so it can be put back if the
        // commit fails.
        try {
            writer.setLiveCommitData(mapOf("scan" to scanId).entries)
            writer.commit()
        } catch (e: Throwable) {
            if (prevUserData != null) {
                runCatching { writer.setLiveCommitData(prevUserData) }
            }
            throw e
        }
        // State is updated only after the commit succeeds, so a failed commit leaves currentScanId
        // and the buffer size unchanged.
        dirty.set(false)
        // Back to the steady-state 16MB buffer after a commit.
        writer.config.setRAMBufferSizeMB(16.0)
        currentScanId = scanId
        // The refresh makes searches see exactly the committed state.
        searcherManager.maybeRefreshBlocking()
    }

    /**
     * Reads the writer's live commit data: at construction that is the last commit's data, and
     * after staging it is the staged map. Missing data or a missing "scan" key gives null.
     */
    fun readScanId(): String? {
        val committed = writer.liveCommitData ?: return null
        return committed.firstOrNull { it.key == "scan" }?.value
    }

    /**
     * Every token is a MUST clause on text, so scope paths only reorder hits and never filter
     * them. For tokens [foo, bar] and scope [a/B.kt], only chunks containing both tokens match,
     * and chunks of a/B.kt rank first.
     */
    private fun buildScopedQuery(tokens: List<String>, safeScope: List<String>): Query {
        val query = BooleanQuery.Builder()
        tokens.forEach { token ->
            query.add(TermQuery(Term("text", token)), BooleanClause.Occur.MUST)
        }
        safeScope.forEach { scope ->
            query.add(BoostQuery(TermQuery(Term("path", scope)), 12f), BooleanClause.Occur.SHOULD)
        }
        return query.build()
    }

    /**
     * Asks for a single hit in ascending start_sort order, so the earliest chunk wins whatever its
     * score.
     */
    private fun searchFirstMatch(query: Query): ChunkRow? =
        withSearcherBlocking { searcher ->
            searcher.search(query, 1, Sort(SortField("start_sort", SortField.Type.INT))).scoreDocs.firstOrNull()
                ?.let { hit -> toChunkRow(searcher.storedFields().document(hit.doc)) }
        }

    /**
     * Every acquire is paired with a release, and the searcher must not escape the block, because
     * the manager may close its reader after release.
     */
    private fun <T> withSearcherBlocking(block: (IndexSearcher) -> T): T {
        val searcher = searcherManager.acquire()
        // try/finally: the searcher must be released even if the body throws.
        try {
            return block(searcher)
        } finally {
            searcherManager.release(searcher)
        }
    }

    // Closes the searcher manager, writer and directory under the mutex.
    // The first failure is thrown, later ones are added as suppressed.
    override fun close() {
        // runBlocking blocks the calling thread until in-flight writes and commits holding the
        // mutex are done.
        @Suppress("TooGenericExceptionCaught")
        runBlocking {
            mutex.withLock {
            val failures = mutableListOf<Throwable>()
            // Closed in dependency order: searchers on the writer, the writer on the directory.
            listOf(
                { searcherManager.close() },
                { writer.close() },
                { directory.close() },
            ).forEach { action ->
                try {
                    // Each step runs even if an earlier one failed, so no resource is skipped.
                    action()
                } catch (e: Throwable) {
                    failures += e
                }
            }
            // The first failure carries the later ones as suppressed and is thrown only after all
            // three steps have run.
            failures.firstOrNull()?.let { first ->
                failures.drop(1).forEach(first::addSuppressed)
                throw first
            }
            }
        }
    }

    // Best-effort teardown: closes the searcher manager, rolls the writer
    // back and closes the directory, ignoring failures of each step.
    fun releaseResources() {
        // Skips the mutex, so it does not wait for in-flight writes the way close does.
        @Suppress("TooGenericExceptionCaught")
        run {
            try { searcherManager.close() } catch (_: Throwable) {}
            // rollback discards every uncommitted change, staged scan ids included, and closes the
            // writer.
            try { writer.rollback() } catch (_: Throwable) {}
            try { directory.close() } catch (_: Throwable) {}
        }
    }

    private fun toDocument(chunk: ParsedChunk, language: String): Document =
        Document().apply {
            // id and path are indexed untokenized, one term each, so TermQuery lookups need exact
            // values.
            add(StringField("id", chunk.id, Field.Store.YES))
            add(StringField("path", chunk.path, Field.Store.YES))
            // Separators become spaces before analysis: "src/app/Data-Store.kt" is indexed as "src
            // app Data Store kt". The value is searchable but not stored.
            add(TextField("path_text", chunk.path.replace('/', ' ').replace('.', ' ').replace('-', ' '), Field.Store.NO))
            // symbol_id is stored only when present, so toChunkRow returns null for chunks without
            // one, which findFirstInPath prefers.
            chunk.symbolId?.let { symbolId -> add(StringField("symbol_id", symbolId, Field.Store.YES)) }
            chunk.symbolName?.let { symbolName -> add(TextField("symbol", symbolName, Field.Store.YES)) }
            // kind, language, start and end are stored for display but not searchable.
            add(StoredField("kind", chunk.kind))
            add(StoredField("language", language))
            add(StoredField("start", chunk.startLine))
            add(StoredField("end", chunk.endLine))
            // Doc values on the start line back the start_sort ordering used by the lookups.
            add(NumericDocValuesField("start_sort", chunk.startLine.toLong()))
            // The text is both analyzed and stored; the stored copy feeds the word-boundary checks
            // after a search.
            add(TextField("text", chunk.text, Field.Store.YES))
        }

    /**
     * start and end are read as numbers and must exist on every document; symbol_id and symbol may
     * be null.
     */
    private fun toChunkRow(doc: Document): ChunkRow =
        ChunkRow(
            doc.get("id"),
            doc.get("path"),
            doc.getField("start").numericValue().toInt(),
            doc.getField("end").numericValue().toInt(),
            doc.get("symbol_id"),
            doc.get("symbol"),
            doc.get("kind"),
            doc.get("language"),
            doc.get("text"),
        )

    // Analyzers all start from IdentifierTokenizer; the schema ones then run
    // WordDelimiterGraph + LowerCase (+ stop words) + Porter stem.
    companion object SearchText {
        // java.util.logging holds loggers weakly; keeping the reference keeps
        // the level in effect.
        private val vectorizationLogger: Logger =
            Logger.getLogger("org.apache.lucene.internal.vectorization.VectorizationProvider")
                .apply { level = Level.OFF }

        // Lucene's English stop words plus question and filler words, matched ignoring case; only
        // the search analyzer applies them.
        private val stopWords: CharArraySet = CharArraySet(EnglishAnalyzer.ENGLISH_STOP_WORDS_SET, true).also { extra ->
            extra.addAll(
                listOf(
                    "what", "where", "when", "why", "how", "which", "who",
                    "does", "do", "did", "can", "could", "should", "would",
                    "i", "me", "my", "we", "our", "you", "your",
                    "get", "show", "find", "tell", "explain",
                    "code", "codebase", "work", "works", "happen", "happens",
                    "used", "use", "uses", "using",
                    "please", "about", "from",
                ),
            )
        }

        // FlattenGraphFilter lets the index writer consume the
        // WordDelimiterGraphFilter's token graph.
        private val indexAnalyzer: Analyzer = createAnalyzer(flatten = true, stop = false)
        // Query analyzer: stop words removed, and no flattening, since its tokens are read
        // directly and not indexed.
        private val searchAnalyzer: Analyzer = createAnalyzer(flatten = false, stop = true)
        // Same chain as the index analyzer without flattening or stop words; toTermSet uses it.
        private val plainAnalyzer: Analyzer = createAnalyzer(flatten = false, stop = false)

        // IdentifierTokenizer + lowercase only: no word splitting, no stemming.
        private val lowercaseAnalyzer: Analyzer = object : Analyzer() {
            // The field name is ignored, so every field gets the same chain.
            override fun createComponents(fieldName: String): Analyzer.TokenStreamComponents {
                val tok = IdentifierTokenizer()
                return Analyzer.TokenStreamComponents(tok, LowerCaseFilter(tok))
            }
        }

        // Drops tokens shorter than two characters, removes duplicates in order and caps the terms
        // at 24.
        fun tokenizeTerms(text: String): List<String> =
            analyze(searchAnalyzer, text)
                .filter { it.length >= 2 }
                .distinct()
                .take(24)

        // Lowercase identifier tokens of at least two characters, de-duplicated and capped at 12.
        fun tokenizeIdentifiers(text: String): List<String> =
            analyze(lowercaseAnalyzer, text)
                .filter { it.length >= 2 }
                .distinct()
                .take(12)

        // Keeps every analyzed token, split parts and stems included, with no length filter.
        fun toTermSet(text: String): Set<String> = analyze(plainAnalyzer, text).toHashSet()

        // Whole-word, case-sensitive containment, built on indexOfWord.
        fun containsWord(text: String, token: String): Boolean =
            indexOfWord(text, token) >= 0

        // Lines starting with "//", "*" or "#" are treated as comments and never count as
        // definitions.
        private fun isDefinitionLine(line: String, token: String): Boolean {
            if (line.startsWith("//") || line.startsWith("*") || line.startsWith("#")) return false
            val position = indexOfWord(line, token)
            if (position < 0) return false

            // For "val store = DataStore()", the token store at index 4 comes before the "=" at
            // index 10, so the line counts as a definition; DataStore at index 12 does not.
            val variableLike = listOf("val ", "var ", "const ", "let ").any(line::startsWith)
            if (variableLike) {
                val equalsAt = line.indexOf('=')
                return equalsAt < 0 || position < equalsAt
            }

            // After a declaration keyword or route prefix, the same before-"=" rule applies.
            val declarationLike = listOf(
                "private ", "public ", "protected ", "internal ",
                "override ", "static ", "final ",
                "enum ", "case ",
                "class ", "interface ", "object ", "struct ", "type ",
                "fun ", "def ", "func ", "export ",
                "routes.", "@Get", "@Post", "@Put", "@Delete", "@Patch", "@Request",
            ).any(line::startsWith)
            if (declarationLike) {
                val equalsAt = line.indexOf('=')
                return equalsAt < 0 || position < equalsAt
            }

            // Without a keyword, the text right after the token decides: a line starting with the
            // token followed by "(", "," or nothing, such as "handler(req)", counts as a
            // definition.
            val suffix = line.substring(position + token.length).trimStart()
            if (position == 0) {
                if (suffix.isEmpty()) return true
                when (suffix[0]) {
                    '(', ',' -> return true
                }
                return isTypedBinding(suffix, line, position)
            }

            // In every other case only a typed binding or assignment right after the token counts.
            return isTypedBinding(suffix, line, position)
        }

        // The path is lowercased and given one leading slash, so "src/Test/Foo.kt" becomes
        // "/src/test/foo.kt" and matches "/test/".
        private fun isTestPath(path: String): Boolean {
            val lowerPath = "/${path.lowercase().trimStart('/')}"
            return lowerPath.contains("/test/") ||
                lowerPath.contains("/tests/") ||
                lowerPath.contains("/__tests__/") ||
                lowerPath.endsWith("test.kt") ||
                lowerPath.endsWith("test.java") ||
                lowerPath.endsWith(".test.ts") ||
                lowerPath.endsWith(".test.tsx") ||
                lowerPath.endsWith(".spec.ts") ||
                lowerPath.endsWith("_test.go") ||
                lowerPath.endsWith("_test.py")
        }

        // Deepest shared directory depth with any of `fromPaths`; an exact
        // match counts as Int.MAX_VALUE.
        private fun commonPrefixDepth(path: String, fromPaths: Collection<String>): Int {
            // With no scope paths every result ties at depth 0.
            if (fromPaths.isEmpty()) return 0

            fun score(from: String): Int {
                if (path == from) return Int.MAX_VALUE
                // Only directories are compared, since the file name is dropped: "a/b/c/X.kt"
                // against "a/b/d/Y.kt" shares [a, b] and scores 2.
                val pathParts = path.split('/').dropLast(1)
                val fromParts = from.split('/').dropLast(1)
                return pathParts.zip(fromParts).takeWhile { (left, right) -> left == right }.size
            }

            // The best score over all scope paths is used.
            return fromPaths.maxOf(::score)
        }

        private fun indexOfWord(line: String, token: String): Int {
            // An empty token never matches, so containsWord returns false for it.
            if (token.isEmpty()) return -1
            // Boundaries are checked only on sides where the token itself starts or ends with a
            // word character, so for "foo(" only the left side is checked.
            val startsWithWordChar = isWordChar(token.first())
            val endsWithWordChar = isWordChar(token.last())
            var start = 0
            while (true) {
                val index = line.indexOf(token, start)
                if (index < 0) return -1
                val leftOk = !startsWithWordChar || index == 0 || !isWordChar(line[index - 1])
                val right = index + token.length
                val rightOk = !endsWithWordChar || right >= line.length || !isWordChar(line[right])
                if (leftOk && rightOk) return index
                // The search resumes one character later, so overlapping occurrences are found: in
                // "xfoo foo" the token foo is rejected at 1 and found at 5.
                start = index + 1
            }
        }

        // Word characters are letters, digits, "_" and "$".
        private fun isWordChar(char: Char): Boolean =
            char.isLetterOrDigit() || char == '_' || char == '$'

        // "= 3" is an assignment and "== 3" or "=> x" are not; ": Int" is a type annotation unless
        // a "?" comes before the token, so in "c ? store : other" the ": other" after store does
        // not count.
        private fun isTypedBinding(suffix: String, line: String, position: Int): Boolean = when {
            // Assignments. `=` binds, `==` / `=>` compare / arrow — not bindings.
            suffix.startsWith("=") -> !suffix.startsWith("==") && !suffix.startsWith("=>")
            // Type annotations. `::` is namespace/member access, not a
            // declaration. A `?` before the token means a ternary branch,
            // not a type annotation.
            suffix.startsWith(":") -> when {
                suffix.startsWith("::") -> false
                else -> {
                    val prefix = line.substring(0, position)
                    !prefix.contains('?')
                }
            }
            else -> false
        }

        // The index, search and plain analyzers all share this chain and differ only in the
        // flatten and stop flags.
        private fun createAnalyzer(flatten: Boolean, stop: Boolean): Analyzer = object : Analyzer() {
            override fun createComponents(fieldName: String): Analyzer.TokenStreamComponents {
                val tok = IdentifierTokenizer()
                val delimiterFlags =
                    WordDelimiterGraphFilter.GENERATE_WORD_PARTS or
                        WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS or
                        WordDelimiterGraphFilter.PRESERVE_ORIGINAL or
                        WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE or
                        WordDelimiterGraphFilter.SPLIT_ON_NUMERICS
                // Splits identifiers on case changes and digits while keeping the original, so
                // DataStore yields DataStore, Data and Store.
                var stream: TokenStream = WordDelimiterGraphFilter(tok, delimiterFlags, null)
                // The graph filter can emit overlapping spans, and the index writer needs them
                // flattened.
                if (flatten) stream = FlattenGraphFilter(stream)
                stream = LowerCaseFilter(stream)
                if (stop) stream = StopFilter(stream, stopWords)
                // KeywordRepeatFilter emits each token twice, one copy marked so Porter leaves it
                // unstemmed; RemoveDuplicatesTokenFilter drops the second copy when the stem
                // equals the original.
                stream = KeywordRepeatFilter(stream)
                stream = PorterStemFilter(stream)
                stream = RemoveDuplicatesTokenFilter(stream)
                return Analyzer.TokenStreamComponents(tok, stream)
            }
        }

        // Follows the TokenStream contract: reset before the first incrementToken, end after the
        // last, and close through use; skipping reset makes Lucene throw.
        private fun analyze(analyzer: Analyzer, text: String): List<String> {
            return analyzer.tokenStream("text", text).use { stream ->
                val term = stream.addAttribute(CharTermAttribute::class.java)
                stream.reset()
                buildList {
                    while (stream.incrementToken()) {
                        add(term.toString())
                    }
                }.also { stream.end() }
            }
        }
    }

    /**
     * Each refreshed searcher is built on the new reader with query caching turned off.
     */
    private class PlainSearcherFactory : SearcherFactory() {
        override fun newSearcher(reader: IndexReader, previousReader: IndexReader?): IndexSearcher =
            // Searchers run without a query cache.
            IndexSearcher(reader).apply { queryCache = null }
    }
}
