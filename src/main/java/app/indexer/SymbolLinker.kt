/*
 * Resolves stored calls into links and stored type references into type links, either rebuilding
 * everything or only the files a change reaches. A full relink clears a whole table and
 * re-resolves every row. An incremental relink first widens the file set from the changed names
 * and callables, then deletes those files' outgoing links, then resolves only their rows against
 * all stored declarations. Per-file unresolved counts are rewritten only for the files resolved,
 * and totals are summed afterwards. Methods taking a transaction run inside it; linkCount and
 * resolveChangedFiles open their own.
 */
package app.indexer

import app.indexer.SymbolQuerySupport.loadPathsById
import app.indexer.SymbolQuerySupport.sumColumn
import app.indexer.SymbolQuerySupport.updateColumnById
import app.indexer.SymbolQuerySupport.updateColumnByPath
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.TypeLink
import com.altatix.codeindexer.model.Declaration
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.codeindexer.resolve.CallResolver
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.upsert

/**
 * Links the stored calls to callables (the `links` table) and the stored type references to
 * files and declarations (the `type_links` table), for the whole project or for the files a
 * change touched, and keeps the per-file unresolved counts.
 */
class SymbolLinker(private val database: SqliteDatabase, private val compiler: SymbolIndex?) {

    /** The edges written by an incremental relink, the callers whose edges were replaced, and the unresolved total. */
    class Relinked(val calls: List<FlowEdge>, val callers: Set<String>, val unresolved: Int)

    /** Relinks every call and type reference; returns the unresolved calls and type references. */
    fun relinkProject(tx: JdbcTransaction, onProgress: (String) -> Unit): Pair<Int, Int> {
        /**
         * Calls are linked before types, and progress is reported after each.
         */
        val calls = relinkCalls(tx)
        onProgress("relink calls")
        val types = relinkTypes(tx)
        onProgress("relink types")
        return calls to types
    }

    /** Relinks the calls with the current compiler facts and records the unresolved count. */
    fun linkCount(): Int = database.transaction { tx ->
        relinkCalls(tx).also { putMeta("unresolved_calls", it.toString()) }
    }

    fun relinkTypes(tx: JdbcTransaction): Int {
        val paths = tx.loadPathsById()
        // Every type link is cleared first, so links from deleted references cannot linger. All
        // references are then resolved in one pass.
        tx.jdbcConnection().createStatement().use { it.executeUpdate("DELETE FROM type_links") }
        val resolution = resolveTypes(tx, loadRefs(tx, paths, ""))
        insertTypeLinks(tx, resolution.links, paths)
        // Every stored path is passed along with the per-path counts.
        tx.updateColumnByPath("unresolved_types", paths.values, resolution.unresolvedByPath)
        return resolution.unresolved
    }

    /**
     * File ids are queried CHUNK at a time, so an IN list never binds more than 500 parameters. An
     * empty collection runs no query and gives an empty list.
     */
    fun loadDeclarationsByFile(tx: JdbcTransaction, fileIds: Collection<Int>): List<Declaration> =
        fileIds.chunked(CHUNK).flatMap { chunk ->
            tx.jdbcConnection().query(
                "$DECLARATIONS WHERE s.file_id IN (${SymbolQuerySupport.placeholders(chunk)})",
                *chunk.toTypedArray(),
                mapper = SymbolQuerySupport::toDeclaration
            )
        }

    /** Names of the declarations, of the given callability, that were added, removed or changed. */
    fun changedNames(old: List<Declaration>, new: List<Declaration>, callable: Boolean): Set<String> {
        val before = old.toSet()
        val after = new.toSet()
        // Takes the symmetric difference of the two sets. A declaration whose fields changed
        // appears in both halves with the same name, and a renamed one contributes both its old
        // and its new name. The comparison relies on Declaration's own equality.
        return ((before - after) + (after - before))
            .filter { it.callable == callable }
            .mapTo(HashSet()) { it.name }
    }

    /**
     * Drops the edges of replaced callables and of edges into removed ones, then re-resolves the
     * calls of [fileIds] and of every file calling a changed name or a removed callable.
     */
    fun relinkFiles(
        tx: JdbcTransaction,
        names: Set<String>,
        fileIds: List<Int>,
        oldCallableIds: List<String>,
        removedCallIds: List<String>,
    ): Relinked {
        val connection = tx.jdbcConnection()
        // Edges leaving the old callables are dropped. These ids are also reported among the
        // callers.
        for (chunk in oldCallableIds.chunked(CHUNK)) {
            connection.update(
                "DELETE FROM links WHERE from_id IN (${SymbolQuerySupport.placeholders(chunk)})",
                *chunk.toTypedArray()
            )
        }
        val callers = HashSet<String>()
        for (chunk in removedCallIds.chunked(CHUNK)) {
            val ids = SymbolQuerySupport.placeholders(chunk)
            // The callers of removed callables are collected before their edges are deleted,
            // because afterwards those from_ids could not be found. Their files are re-resolved so
            // they can find a new target.
            callers += connection.query(
                "SELECT from_id FROM links WHERE to_id IN ($ids)",
                *chunk.toTypedArray()
            ) { it.getString(1) }
            connection.update("DELETE FROM links WHERE to_id IN ($ids)", *chunk.toTypedArray())
        }
        // A stored call with a changed name may now resolve differently, so its caller joins the
        // set.
        for (chunk in names.toList().chunked(CHUNK)) {
            callers += connection.query(
                "SELECT caller_id FROM calls WHERE name IN (${SymbolQuerySupport.placeholders(chunk)})",
                *chunk.toTypedArray()
            ) { it.getString(1) }
        }
        // The set starts from the changed files themselves. LinkedHashSet keeps them first and
        // drops duplicates as caller files are added.
        val affected = LinkedHashSet(fileIds)
        // Caller symbol ids are mapped to their files, because resolution works per file.
        for (chunk in callers.toList().chunked(CHUNK)) {
            affected += connection.query(
                "SELECT file_id FROM symbols WHERE id IN (${SymbolQuerySupport.placeholders(chunk)})",
                *chunk.toTypedArray()
            ) { it.getInt(1) }
        }
        val paths = tx.loadPathsById()
        // The reported callers are every symbol whose edges this relink replaces: the old
        // callables plus every symbol of the affected files.
        val affectedCallers = HashSet(oldCallableIds)
        for (chunk in affected.chunked(CHUNK)) {
            val ids = SymbolQuerySupport.placeholders(chunk)
            affectedCallers += connection.query(
                "SELECT id FROM symbols WHERE file_id IN ($ids)",
                *chunk.toTypedArray()
            ) { it.getString(1) }
            // All outgoing links of the affected files are deleted before resolving, so the insert
            // below cannot duplicate an edge that survived.
            connection.update(
                "DELETE FROM links WHERE from_id IN (SELECT id FROM symbols WHERE file_id IN ($ids))",
                *chunk.toTypedArray()
            )
        }
        // The compiler generation returned here is discarded; only the full relink stores it.
        val result = resolveCalls(tx, paths, affected).first
        insertEdges(tx, result.edges)
        val affectedPaths = affected.mapNotNull { paths[it] }
        val pathIds = paths.entries.associate { (id, path) -> path to id }
        // Only the affected files' counts are rewritten. A file absent from the result's map gets
        // 0 rather than keeping its old count.
        tx.updateColumnById(
            "unresolved_calls",
            affectedPaths.associateWith { result.unresolvedByPath[it] ?: 0 },
            pathIds
        )
        // The total is summed over the whole table, so it also includes files left untouched.
        return Relinked(result.edges, affectedCallers, tx.sumColumn("unresolved_calls"))
    }

    /** Relinks the type references of [fileIds], of files naming [names] and of files linked into [fileIds]. */
    fun relinkTypesIn(tx: JdbcTransaction, names: Set<String>, fileIds: List<Int>): Int {
        val connection = tx.jdbcConnection()
        val affected = LinkedHashSet(fileIds)
        // Each name is bound twice, once for name and once for alias, so chunks are halved: 250
        // names bind 500 parameters.
        for (chunk in names.toList().chunked(CHUNK / 2)) {
            val list = SymbolQuerySupport.placeholders(chunk)
            affected += connection.query(
                "SELECT file_id FROM type_refs WHERE name IN ($list) OR alias IN ($list)",
                *chunk.toTypedArray(), *chunk.toTypedArray(),
            ) { it.getInt(1) }
        }
        // Files whose type links point into the changed files are re-resolved too, since the
        // targets they linked to may have changed.
        for (chunk in fileIds.chunked(CHUNK)) {
            affected += connection.query(
                "SELECT from_file FROM type_links WHERE to_file IN (${SymbolQuerySupport.placeholders(chunk)})",
                *chunk.toTypedArray()
            ) { it.getInt(1) }
        }
        val paths = tx.loadPathsById()
        val refs = ArrayList<TypeRefRow>()
        for (chunk in affected.chunked(CHUNK)) {
            val ids = SymbolQuerySupport.placeholders(chunk)
            // Each chunk's old links are deleted and its references loaded in the same pass,
            // before anything is resolved.
            connection.update("DELETE FROM type_links WHERE from_file IN ($ids)", *chunk.toTypedArray())
            refs += loadRefs(tx, paths, "WHERE file_id IN ($ids)", *chunk.toTypedArray())
        }
        // All gathered references are resolved together, against every stored declaration.
        val resolution = resolveTypes(tx, refs)
        insertTypeLinks(tx, resolution.links, paths)
        val pathIds = paths.entries.associate { (id, path) -> path to id }
        val affectedPaths = affected.mapNotNull { paths[it] }
        tx.updateColumnById(
            "unresolved_types",
            affectedPaths.associateWith { resolution.unresolvedByPath[it] ?: 0 },
            pathIds
        )
        return tx.sumColumn("unresolved_types")
    }

    /**
     * The graph delta for sources that are not stored: their callables become nodes, and their
     * calls are resolved against them and the stored callables outside [paths].
     */
    fun resolveChangedFiles(
        files: List<ParsedSource>,
        paths: Collection<String>
    ): MigrationStep = database.read { tx ->
        val dropped = paths.toSet()
        val own = files.flatMap { source -> source.symbols.filter { it.callable } }
        val pathOf = own.associate { it.id to it.path }
        val callables = loadCallables(tx).filter { it.path !in dropped } + own.map {
            CallResolver.Callable(it.id, it.name, it.owner, it.kind, SymbolKinds.toLanguageFamily(it.language), it.path)
        }
        // A call's path is its caller's path. A caller that is not among the new callables gets
        // the empty path.
        val calls = files.flatMap { source -> source.calls }.map {
            CallResolver.Call(
                it.callerId,
                it.name,
                it.receiver,
                it.receiverType,
                it.arguments,
                it.line,
                it.constructs,
                it.family,
                pathOf[it.callerId] ?: ""
            )
        }
        // A source's path comes from its first chunk, else its first symbol, else it is empty.
        // Only import references feed the import table.
        val imports = files.flatMap { source ->
            val path = source.chunks.firstOrNull()?.path ?: source.symbols.firstOrNull()?.path ?: ""
            source.typeRefs
                .filter { it.kind == "import" }
                .map { TypeRefRow(path, it.name, it.line, it.kind, it.qualifier, it.alias, it.family) }
        }
        // Unlike resolveCalls, no verdicts are passed here, so compiler facts are not consulted.
        val result = CallResolver.resolve(callables, calls, imports = ImportTable.build(imports.asSequence()))
        val nodes = own.map {
            SymbolKinds.createFlowNode(it.id, it.path, it.name, it.owner, it.language, it.startLine, it.endLine)
        }
        // The new callables are the callers, and the edges leaving them are to be dropped before
        // result.edges are added.
        MigrationStep(dropped, nodes, result.edges, own.mapTo(HashSet()) { it.id })
    }

    /** Relinks every call; only this full relink records the compiler generation it used. */
    private fun relinkCalls(tx: JdbcTransaction): Int {
        val paths = tx.loadPathsById()
        // Deleting every link first means the table afterwards holds exactly the new edges.
        tx.jdbcConnection().createStatement().use { it.executeUpdate("DELETE FROM links") }
        val (result, generation) = resolveCalls(tx, paths, null)
        insertEdges(tx, result.edges)
        tx.updateColumnByPath("unresolved_calls", paths.values, result.unresolvedByPath)
        // Records the compiler generation the links were built from, which is empty when there is
        // no compiler index.
        putMeta("compiler_generation", generation)
        return result.unresolved
    }

    /** Resolves the calls of [fileIds] (all calls when null) against every callable. */
    private fun resolveCalls(
        tx: JdbcTransaction,
        paths: Map<Int, String>,
        fileIds: Collection<Int>?,
    ): Pair<CallResolver.Result, String> {
        val connection = tx.jdbcConnection()
        // A null fileIds means one unfiltered query; otherwise there is one WHERE per chunk. An
        // empty list makes no chunks and therefore loads no calls.
        val filters = fileIds?.chunked(CHUNK)?.map { chunk ->
            "WHERE file_id IN (${SymbolQuerySupport.placeholders(chunk)})" to chunk.toTypedArray<Any?>()
        } ?: listOf("" to emptyArray())
        val calls = filters.flatMap { (filter, ids) ->
            connection.query("$CALLS $filter", *ids) { SymbolQuerySupport.toCall(it, paths) }
        }
        val imports = filters.flatMap { (filter, ids) ->
            loadRefs(tx, paths, if (filter.isEmpty()) "WHERE kind = ?" else "$filter AND kind = ?", *ids, "import")
        }
        // With a compiler index, the verdicts come from it, given each non-skipped file's stored
        // hash looked up by path. Without one, default verdicts and an empty generation are used.
        val (verdicts, generation) = compiler?.let { facts ->
            val hashes = connection.query("SELECT path, hash FROM files WHERE skipped IS NULL") {
                it.getString(1) to it.getString(2)
            }.toMap()
            facts.resolverFor { path -> hashes[path] }
        } ?: (CallVerdicts.DEFAULT to "")
        // Calls are resolved against every stored callable, not only those of the selected files.
        val result = CallResolver.resolve(
            loadCallables(tx),
            calls,
            verdicts = verdicts,
            imports = ImportTable.build(imports.asSequence())
        )
        return result to generation
    }

    private fun resolveTypes(tx: JdbcTransaction, refs: List<TypeRefRow>) = run {
        val languages = HashMap<String, String>()
        val packages = HashMap<String, String>()
        // Skipped files are left out of both maps, and a null package leaves its path out of
        // packages.
        tx.jdbcConnection().query("SELECT path, language, package FROM files WHERE skipped IS NULL") { rs ->
            languages[rs.getString(1)] = SymbolKinds.toLanguageFamily(rs.getString(2))
            rs.getString(3)?.let { packages[rs.getString(1)] = it }
        }
        // Every declaration is loaded, so references resolve across the whole project.
        val declarations = tx.jdbcConnection().query(DECLARATIONS, mapper = SymbolQuerySupport::toDeclaration)
        ImportResolver.resolve(languages, packages, declarations, refs)
    }

    private fun loadCallables(tx: JdbcTransaction): List<CallResolver.Callable> =
        tx.jdbcConnection().query(
            "SELECT s.id, s.name, s.owner, s.kind, s.language, f.path FROM symbols s " +
                "JOIN files f ON f.id = s.file_id WHERE s.callable = 1",
            mapper = SymbolQuerySupport::toCallable,
        )

    private fun loadRefs(
        tx: JdbcTransaction,
        paths: Map<Int, String>,
        filter: String,
        vararg params: Any?
    ): List<TypeRefRow> =
        tx.jdbcConnection().query(
            "SELECT file_id, name, line, kind, qualifier, alias, family FROM type_refs $filter",
            *params
        ) { SymbolQuerySupport.toTypeRef(it, paths) }

    private fun insertEdges(tx: JdbcTransaction, edges: List<FlowEdge>) {
        tx.insertRows(LinksTable, SymbolQuerySupport.flowEdgeColumns, edges) {
            // The array order must match flowEdgeColumns.
            arrayOf<Any?>(it.id, it.fromId, it.toId, it.type, it.label, it.confidence, it.line)
        }
    }

    private fun insertTypeLinks(tx: JdbcTransaction, links: List<TypeLink>, paths: Map<Int, String>) {
        val ids = paths.entries.associate { (id, path) -> path to id }
        tx.insertRows(
            TypeLinksTable,
            SymbolQuerySupport.typeLinkColumns,
            links.filter { it.fromFilePath in ids && it.toFilePath in ids }
        ) {
            arrayOf<Any?>(ids[it.fromFilePath], it.line, it.name, it.kind, ids[it.toFilePath], it.toId, it.confidence)
        }
    }

    private fun putMeta(key: String, value: String) {
        // The upsert overwrites any earlier value for the same key.
        MetaTable.upsert {
            it[MetaTable.keyColumn] = key
            it[MetaTable.valueColumn] = value
        }
    }

    private companion object {
        /**
         * 500 ids per IN list bounds the parameters bound per statement; the name-and-alias query
         * halves it.
         */
        const val CHUNK = 500
        const val DECLARATIONS = "SELECT s.id, s.name, s.owner, f.path, s.callable, s.language, s.kind " +
            "FROM symbols s JOIN files f ON f.id = s.file_id"
        const val CALLS = "SELECT caller_id, file_id, name, receiver, receiver_type, arguments, line, constructs, " +
            "family FROM calls"
    }
}
