/*
 * Acts as a single entry point to a SQLite-backed code index: it creates a linker, a writer that
 * shares that linker, and two query helpers over the same database, and forwards most calls to
 * them. File rows, metadata, package lookups, table counts and the vacuum decision are handled
 * here with direct SQL or Exposed statements, run inside `database.read` or `database.write`
 * blocks. Metadata ties the stored index to the optional compiler: the value under
 * `compiler_generation` is compared with the compiler's digest to decide whether regeneration is
 * needed. Compaction checkpoints first, then decides from page statistics whether to vacuum.
 */
package app.indexer

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.Parameter
import com.altatix.client.response.TypeLink
import com.altatix.codeindexer.compiler.CompilerDefinition
import com.altatix.codeindexer.model.Construction
import com.altatix.codeindexer.model.FileRow
import com.altatix.codeindexer.model.ImportedName
import com.altatix.codeindexer.model.IndexChanges
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeName
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedBlock
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sqlite.SqliteDatabase
import java.sql.ResultSet
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.upsert

/**
 * The `compiler` may be null; then `needsRegeneration` reports false and `findCompilerDefinitions`
 * returns an empty map instead of consulting it.
 */
class SymbolKinds(
    private val database: SqliteDatabase,
    val compiler: SymbolIndex?,
) {
    /**
     * Built first because `indexWriter` is given this same instance, so writes and link resolution
     * go through one linker and one compiler.
     */
    private val linker: SymbolLinker = SymbolLinker(database, compiler)
    private val indexWriter: IndexStore = IndexStore(database, linker)
    private val symbolReader: SymbolQueries = SymbolQueries(database)
    private val linkReader: IndexQueries = IndexQueries(database)

    fun needsRegeneration(): Boolean {
        // Without a compiler nothing is compared; otherwise the stored digest is compared with the
        // current one, and a missing metadata entry is treated as empty.
        val c = compiler ?: return false
        val stored = getMetadataValue("compiler_generation") ?: ""
        return stored != c.digest()
    }

    fun getLinkCount(): Int {
        return linker.linkCount()
    }

    fun getAllFiles(): Map<String, FileRow> {
        return database.read { loadAllFiles(this) }
    }

    fun getFilesByPaths(paths: Collection<String>): Map<String, FileRow> {
        // Returning early avoids opening a read transaction and building an `IN` clause with no
        // placeholders.
        if (paths.isEmpty()) return emptyMap()
        return database.read { loadFilesByPaths(paths, this) }
    }

    fun countFiles(): Int {
        return database.read { countAllFiles(this) }
    }

    fun getMetadataValue(key: String): String? {
        return database.read { selectMetadata(key) }
    }

    fun putMetadata(values: Map<String, String>) {
        // All entries are written in one write transaction; each is upserted, so existing keys are
        // overwritten rather than duplicated.
        database.write { upsertMetadata(values) }
    }

    fun applyChanges(change: IndexChanges, migrators: List<Migrator>, onProgress: (String) -> Unit): VersionedMigration {
        return indexWriter.applyChanges(change, migrators, onProgress)
    }

    fun startLoad(scanId: String, meta: Map<String, String>) {
        indexWriter.startLoad(scanId, meta)
    }

    fun loadBatches(sessions: List<IndexSession>, loaded: Int, onDone: () -> Unit): ByteRange {
        return indexWriter.loadBatches(sessions, loaded, onDone)
    }

    fun reindexFiles(
        paths: Collection<String>,
        migrators: List<Migrator>,
        meta: Map<String, String>,
        onProgress: (String) -> Unit,
    ): Int {
        return indexWriter.reindexFiles(paths, migrators, meta, onProgress)
    }

    fun compactIfFragmented() {
        // The checkpoint runs before the page statistics are read, and `vacuum` is called outside
        // the read block, since SQLite cannot run VACUUM inside a transaction.
        database.checkpoint()
        val shouldCompact = database.read { shouldVacuum(this) }
        if (shouldCompact) {
            database.vacuum()
        }
    }

    fun saveFileRows(rows: List<FileRow>) {
        indexWriter.saveFileRows(rows)
    }

    fun parseSources(files: List<ParsedSource>, paths: Collection<String>): MigrationStep {
        return linker.resolveChangedFiles(files, paths)
    }

    fun getTypeLinks(): List<TypeLink> {
        return linkReader.listTypeLinks()
    }

    fun getTypeLinks(path: String, isFolder: Boolean): List<TypeLink> {
        return linkReader.findTypeLinks(path, isFolder)
    }

    fun getDependencies(paths: Collection<String>): Map<String, Set<String>> {
        return linkReader.supertypeMap(paths)
    }

    fun getFileNames(simpleName: String): List<String> {
        return linkReader.findReferencingFiles(simpleName)
    }

    fun getFlowNodes(interner: StringInterner): List<FlowNode> {
        return linkReader.listCallableNodes(interner)
    }

    fun getFlowEdges(interner: StringInterner): List<FlowEdge> {
        return linkReader.listFlowEdges(interner)
    }

    fun getSymbol(symbolId: String): SymbolRow? {
        return symbolReader.findById(symbolId)
    }

    fun getSymbolValues(symbolIds: Collection<String>): Map<String, String> {
        return symbolReader.loadSnippets(symbolIds)
    }

    fun getSymbolSignature(symbolId: String): Pair<List<Parameter>, List<ParsedBlock>>? {
        return symbolReader.findBodyParts(symbolId)
    }

    fun getSymbolRows(names: Collection<String>): List<SymbolRow> {
        return symbolReader.findByExactNames(names)
    }

    fun getSymbolRowsByKey(names: Collection<String>): List<SymbolRow> {
        return symbolReader.findByNames(names)
    }

    fun findCompilerDefinitions(requests: Collection<List<String>>): Map<List<String>, List<CompilerDefinition>> {
        val c = compiler ?: return emptyMap()
        // For each path the lookup asks for, the callback opens its own read for that one path and
        // returns the stored hash only when the file has a row and was not skipped; otherwise it
        // returns null.
        return c.lookupDefinitions(requests) { path ->
            val row = getFilesByPaths(listOf(path))[path]
            if (row != null && row.skipped == null) row.hash else null
        }
    }

    fun getSymbolsInFile(filePath: String): List<SymbolRow> {
        return symbolReader.findByFilePath(filePath)
    }

    fun findSymbols(path: String, isDir: Boolean): List<SymbolRow> {
        return symbolReader.findNonCallable(path, isDir)
    }

    fun getSymbolCounts(): Map<String, String> {
        return symbolReader.findPackageByPath()
    }

    fun getTypeNames(): List<TypeName> {
        return symbolReader.findTypeNames()
    }

    fun getImportedNames(): List<ImportedName> {
        return linkReader.listImportedNames()
    }

    fun findSymbolsByNameAndFile(owner: String, language: String): List<SymbolRow> {
        return symbolReader.findMembers(owner, language)
    }

    fun getConstructions(names: Collection<String>): List<Construction> {
        return linkReader.findConstructions(names)
    }

    fun getCallCounts(simpleName: String, family: String): List<Pair<String, Int>> {
        return linkReader.findCallers(simpleName, family)
    }

    fun getSymbolsAtLine(query: String, limit: Int): List<SymbolRow> {
        return symbolReader.searchByNameContaining(query, limit)
    }

    fun findSymbolsInRange(query: String, languages: Collection<String>, limit: Int): List<SymbolRow> {
        return symbolReader.searchByPrefix(query, languages, limit)
    }

    fun findReferences(owner: String, languages: Collection<String>, limit: Int): List<SymbolRow> {
        return symbolReader.findByOwner(owner, languages, limit)
    }

    fun getNamesAt(substring: String, limit: Int): List<String> {
        return symbolReader.findFilePaths(substring, limit)
    }

    fun getFilePackage(filePath: String): String? {
        return database.read { selectPackage(filePath, this) }
    }

    fun getTypeRefs(filePath: String): List<TypeRefRow> {
        return linkReader.listTypeRefsInFile(filePath)
    }

    fun isFileIndexed(filePath: String): Boolean {
        return database.read { hasUnskippedFile(filePath, this) }
    }

    fun getAllSymbols(): List<SymbolRow> {
        return symbolReader.findAllSymbols()
    }

    fun getAllTypeRefs(): List<TypeRefRow> {
        return linkReader.listAnnotationRefs()
    }

    fun getTableCounts(): Map<String, Int> {
        return database.read { countStats(this) }
    }

    companion object {
        /**
         * A fixed read-only list that `getKeywords` hands out as is.
         */
        private val keywords = listOf(
            "class", "interface", "object", "enum", "struct",
            "trait", "protocol", "type", "extension", "module",
        )

        /**
         * Builds the node label by appending "()" to the name, so "run" becomes "run()"; the
         * owner, language, path and line range pass through unchanged.
         */
        fun createFlowNode(
            id: String,
            filePath: String,
            name: String,
            owner: String,
            language: String,
            lineStart: Int,
            lineEnd: Int,
        ): FlowNode =
            FlowNode(id, "$name()", owner, language, filePath, lineStart, lineEnd, "")

        /**
         * An unrecognised language name is returned unchanged, so "foo" maps to "foo" when
         * `Language.fromName` finds nothing.
         */
        fun toLanguageFamily(language: String): String =
            Language.fromName(language)?.family ?: language

        fun getKeywords(): List<String> = keywords
    }

    /**
     * The row contents are ignored; callers only check whether any row came back.
     */
    private fun rowExists(set: ResultSet): Boolean = true

    private fun selectPackage(filePath: String, tx: JdbcTransaction): String? =
        tx.jdbcConnection().query("SELECT package FROM files WHERE path = ?", filePath) { it.getString(1) }.firstOrNull()

    private fun loadAllFiles(tx: JdbcTransaction): Map<String, FileRow> =
        tx.jdbcConnection().query(
            "SELECT path, language, size, mtime, hash, lines, skipped, has_error, package FROM files",
            mapper = SymbolQuerySupport::toFileRow,
        ).associateBy { it.path }

    private fun loadFilesByPaths(paths: Collection<String>, tx: JdbcTransaction): Map<String, FileRow> {
        // Duplicates are dropped so a path repeated by the caller does not take up extra
        // placeholders.
        val distinct = paths.distinct()
        val rows = ArrayList<FileRow>(distinct.size)
        // Each statement binds at most 500 parameters; for example, 1,200 distinct paths run as
        // three queries over slices 0–500, 500–1000 and 1000–1200.
        val chunkSize = 500
        var start = 0
        while (start < distinct.size) {
            val end = minOf(start + chunkSize, distinct.size)
            val chunk = distinct.subList(start, end)
            val placeholders = SymbolQuerySupport.placeholders(chunk)
            rows += tx.jdbcConnection().query(
                "SELECT path, language, size, mtime, hash, lines, skipped, has_error, package FROM files WHERE path IN ($placeholders)",
                *chunk.toTypedArray(),
                mapper = SymbolQuerySupport::toFileRow,
            )
            start = end
        }
        // Requested paths with no row in `files` are simply absent from the returned map.
        return rows.associateBy { it.path }
    }

    private fun hasUnskippedFile(filePath: String, tx: JdbcTransaction): Boolean =
        tx.jdbcConnection().query(
            "SELECT 1 FROM files WHERE path = ? AND skipped IS NULL",
            filePath,
            mapper = ::rowExists,
        ).isNotEmpty()

    private fun countAllFiles(tx: JdbcTransaction): Int =
        tx.jdbcConnection().query("SELECT count(*) FROM files") { it.getInt(1) }.single()

    private fun selectMetadata(key: String): String? =
        MetaTable.select(MetaTable.valueColumn)
            .where { MetaTable.keyColumn eq key }
            .firstOrNull()
            ?.get(MetaTable.valueColumn)

    private fun upsertMetadata(values: Map<String, String>) {
        for ((key, value) in values) {
            // Each key is its own upsert, so a map of three entries issues three statements in the
            // surrounding write transaction.
            MetaTable.upsert {
                it[MetaTable.keyColumn] = key
                it[MetaTable.valueColumn] = value
            }
        }
    }

    private fun readPageCount(set: ResultSet): Long = set.getLong(1)

    private fun readFreelistCount(set: ResultSet): Long = set.getLong(1)

    private fun readPageSize(set: ResultSet): Long = set.getLong(1)

    // Vacuum once at least a quarter of the pages are free and they add up to 8 MiB or more.
    private fun shouldVacuum(tx: JdbcTransaction): Boolean {
        val pageCount = tx.jdbcConnection().query("PRAGMA page_count", mapper = ::readPageCount).firstOrNull() ?: 0L
        val freelistCount = tx.jdbcConnection().query("PRAGMA freelist_count", mapper = ::readFreelistCount).firstOrNull() ?: 0L
        val pageSize = tx.jdbcConnection().query("PRAGMA page_size", mapper = ::readPageSize).firstOrNull() ?: 4096L
        // Example with 10,000 pages of 4,096 bytes: 3,000 free pages pass, since 12,000 ≥ 10,000
        // and 12,288,000 bytes ≥ 8,388,608; 2,000 free pages fail the quarter test, since 8,000 <
        // 10,000. A page count of 0 never vacuums.
        return pageCount > 0L &&
            freelistCount * 4 >= pageCount &&
            freelistCount * pageSize >= 8L * 1024 * 1024
    }

    private fun queryCount(sql: String, tx: JdbcTransaction): Int =
        tx.jdbcConnection().query(sql) { it.getInt(1) }.single()

    private fun countStats(tx: JdbcTransaction): Map<String, Int> =
        mapOf(
            "files" to queryCount("SELECT count(*) FROM files WHERE skipped IS NULL", tx),
            "skipped" to queryCount("SELECT count(*) FROM files WHERE skipped IS NOT NULL", tx),
            "symbols" to queryCount("SELECT count(*) FROM symbols", tx),
            "links" to queryCount("SELECT count(*) FROM links", tx),
        )
}
