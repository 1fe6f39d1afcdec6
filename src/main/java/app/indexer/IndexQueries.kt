package app.indexer

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.TypeLink
import com.altatix.codeindexer.model.Construction
import com.altatix.codeindexer.model.ImportedName
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.sqlite.SqliteDatabase
import app.indexer.SymbolQuerySupport.loadPathsById
import java.sql.ResultSet
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/**
 * Read queries over the code index.
 */
internal class IndexQueries(
    private val database: SqliteDatabase,
) {

    /**
     * Every type link whose source and target files both resolve to a path;
     * links with an unknown file are dropped.
     */
    fun listTypeLinks(): List<TypeLink> = database { tx ->
        queryTypeLinks(tx)
    }

    /**
     * Type links whose target file matches [path], as a file or, with
     * [isFolder], as a folder; ordered by source path and line.
     */
    fun findTypeLinks(path: String, isFolder: Boolean): List<TypeLink> = database { tx ->
        queryTypeLinksWhere(path, isFolder, tx)
    }

    /**
     * File path -> paths of the files joined to it by a `supertype` link, in
     * either direction, for links touching the files at the given paths.
     */
    fun supertypeMap(paths: Collection<String>): Map<String, Set<String>> {
        // Duplicates are dropped before chunking, so no path is bound twice in one statement.
        val distinctPaths = paths.distinct()
        // An empty input returns at once without opening a transaction.
        if (distinctPaths.isEmpty()) return emptyMap()
        return database { tx ->
            querySupertypeMap(distinctPaths, tx)
        }
    }

    /**
     * Node universe for the flow graph: every callable symbol, labelled
     * `name()`.
     */
    fun listCallableNodes(interner: StringInterner): List<FlowNode> = database { tx ->
        queryCallableNodes(interner, tx)
    }

    /** All flow-graph edges stored in the links table. */
    fun listFlowEdges(interner: StringInterner): List<FlowEdge> = database { tx ->
        queryFlowEdges(interner, tx)
    }

    /**
     * Distinct (language, qualifier, name, alias) rows from qualified import
     * references.
     */
    fun listImportedNames(): List<ImportedName> = database { tx ->
        queryImportedNames(tx)
    }

    /**
     * Import references of the file at [path].
     */
    fun listTypeRefsInFile(path: String): List<TypeRefRow> = database { tx ->
        queryTypeRefsInFile(path, tx)
    }

    /**
     * Annotation references across the whole index.
     */
    fun listAnnotationRefs(): List<TypeRefRow> = database { tx ->
        queryAnnotationRefs(tx)
    }

    /**
     * Construction calls matching any of [names], queried in batches.
     */
    fun findConstructions(names: Collection<String>): List<Construction> = database { tx ->
        queryConstructions(names, tx)
    }

    /** Construction calls of the given simple name in [family], as (callerId, line) pairs. */
    fun findCallers(simpleName: String, family: String): List<Pair<String, Int>> = database { tx ->
        queryCallers(simpleName, family, tx)
    }

    /**
     * Paths of the files that reference [simpleName] as a supertype, sorted.
     */
    fun findReferencingFiles(simpleName: String): List<String> = database { tx ->
        queryReferencingFiles(simpleName, tx)
    }

    /** Resolve one type-link row through the file-id map, or null when either file is unknown. */
    private fun readResolvedTypeLink(
        pathsById: Map<Int, String>,
        rs: ResultSet,
    ): TypeLink? {
        // A row is dropped when either file id has no path, and queryTypeLinks filters those nulls
        // out.
        val fromPath = pathsById[rs.getInt(1)] ?: return null
        val targetPath = pathsById[rs.getInt(5)] ?: return null
        return TypeLink(
            fromFilePath = fromPath,
            line = rs.getInt(2),
            name = rs.getString(3),
            kind = rs.getString(4),
            toFilePath = targetPath,
            toId = rs.getString(6),
            confidence = rs.getString(7),
        )
    }

    /**
     * File paths are loaded once per call and resolved in memory, instead of joining files twice
     * for every link.
     */
    private fun queryTypeLinks(tx: JdbcTransaction): List<TypeLink> {
        val pathsById: Map<Int, String> = tx.loadPathsById()
        return tx.jdbcConnection().query(
            "SELECT from_file, line, name, kind, to_file, to_id, confidence FROM type_links",
        ) { rs ->
            readResolvedTypeLink(pathsById, rs)
        }.filterNotNull()
    }

    /** Read one type-link row whose paths are already joined away. */
    private fun readTypeLink(rs: ResultSet): TypeLink = TypeLink(
        fromFilePath = rs.getString(1),
        line = rs.getInt(2),
        name = rs.getString(3),
        kind = rs.getString(4),
        toFilePath = rs.getString(5),
        toId = rs.getString(6),
        confidence = rs.getString(7),
    )

    private fun queryTypeLinksWhere(
        path: String,
        isFolder: Boolean,
        tx: JdbcTransaction,
    ): List<TypeLink> {
        // The condition and its params come back together so the placeholder count always matches
        // the bound values. The alias must stay "t", the target-file alias in the query below.
        val (condition, params) = SymbolQuerySupport.pathCondition("t", path, isFolder)
        // Inner joins drop any link whose source file has no row in files.
        return tx.jdbcConnection().query(
            "SELECT ff.path, l.line, l.name, l.kind, t.path, l.to_id, l.confidence FROM files t JOIN type_links l ON l.to_file = t.id JOIN files ff ON ff.id = l.from_file WHERE $condition ORDER BY ff.path, l.line",
            *params,
        ) { rs ->
            readTypeLink(rs)
        }
    }

    private fun querySupertypeMap(
        paths: List<String>,
        tx: JdbcTransaction,
    ): Map<String, Set<String>> {
        // Each path is matched against files.path. Batches of 500 keep each statement's bound
        // parameters under SQLite's host-parameter limit.
        val fileIds = ArrayList<Int>()
        for (chunk in paths.chunked(500)) {
            tx.jdbcConnection().query(
                "SELECT id FROM files WHERE path IN (${SymbolQuerySupport.placeholders(chunk)})",
                *chunk.toTypedArray(),
            ) { row ->
                fileIds += row.getInt(1)
            }
        }
        // No matching file means there are no links to look up.
        if (fileIds.isEmpty()) return emptyMap()
        val map = HashMap<String, MutableSet<String>>()
        for (chunk in fileIds.chunked(500)) {
            // The ids are integers read from the database, so they are inlined rather than bound.
            // Only the kind is bound, once for each half of the UNION.
            val idList = chunk.joinToString(",")
            // One half finds links leaving the files and the other finds links entering them. A
            // link with both ends in the set comes back twice, and the sets absorb the repeat.
            tx.jdbcConnection().query(
                "SELECT ff.path, tf.path FROM type_links l JOIN files ff ON ff.id = l.from_file JOIN files tf ON tf.id = l.to_file WHERE l.from_file IN ($idList) AND l.kind = ? UNION ALL SELECT ff.path, tf.path FROM type_links l JOIN files ff ON ff.id = l.from_file JOIN files tf ON tf.id = l.to_file WHERE l.to_file IN ($idList) AND l.kind = ?",
                "supertype",
                "supertype",
            ) { row ->
                val fromPath = row.getString(1)
                val toPath = row.getString(2)
                // Each link is stored both ways so the map is symmetric. For example, link A->B
                // gives A:{B} and B:{A}. A null path throws here and fails the whole call.
                map.computeIfAbsent(fromPath) { LinkedHashSet() }.add(toPath!!)
                map.computeIfAbsent(toPath) { LinkedHashSet() }.add(fromPath!!)
            }
        }
        return map
    }

    /** Read one callable row into a [FlowNode], interning its string columns. */
    private fun readFlowNode(interner: StringInterner, rs: ResultSet): FlowNode = FlowNode(
        id = interner.intern(rs.getString(1)),
        label = interner.intern(rs.getString(3) + "()"),
        owner = interner.intern(rs.getString(4)),
        language = interner.intern(rs.getString(5)),
        filePath = interner.intern(rs.getString(2)),
        startLine = rs.getInt(6),
        endLine = rs.getInt(7),
        "",
    )

    private fun queryCallableNodes(interner: StringInterner, tx: JdbcTransaction): List<FlowNode> {
        // readFlowNode reads these columns by position, so their order must stay id, path, name,
        // owner, language, start_line, end_line. Rows come back sorted by file and then by start
        // line.
        return tx.jdbcConnection().query(
            "SELECT s.id, f.path, s.name, s.owner, s.language, s.start_line, s.end_line FROM files f JOIN symbols s ON s.file_id = f.id WHERE s.callable = 1 ORDER BY f.path, s.start_line",
        ) { rs ->
            readFlowNode(interner, rs)
        }
    }

    /** Read one links row into a [FlowEdge], interning all string columns but the first. */
    private fun readFlowEdge(interner: StringInterner, rs: ResultSet): FlowEdge = FlowEdge(
        rs.getString(1),
        interner.intern(rs.getString(2)),
        interner.intern(rs.getString(3)),
        interner.intern(rs.getString(4)),
        interner.intern(rs.getString(5)),
        interner.intern(rs.getString(6)),
        rs.getInt(7),
    )

    private fun queryFlowEdges(interner: StringInterner, tx: JdbcTransaction): List<FlowEdge> {
        // readFlowEdge reads seven columns by position, the seventh as an int, so the order of
        // this list must match it.
        val columns = SymbolQuerySupport.flowEdgeColumns.joinToString { "\"${it.name}\"" }
        return tx.jdbcConnection().query(
            "SELECT $columns FROM \"${LinksTable.tableName}\"",
        ) { rs ->
            readFlowEdge(interner, rs)
        }
    }

    private fun queryImportedNames(tx: JdbcTransaction): List<ImportedName> {
        // DISTINCT collapses the same import repeated across files. Imports with no qualifier are
        // left out.
        return tx.jdbcConnection().query(
            "SELECT DISTINCT f.language, t.qualifier, t.name, t.alias FROM type_refs t JOIN files f ON f.id = t.file_id WHERE t.kind = ? AND t.qualifier IS NOT NULL",
            "import",
        ) { rs ->
            ImportedName(
                language = rs.getString(1),
                qualifier = rs.getString(2),
                name = rs.getString(3),
                alias = rs.getString(4),
            )
        }
    }

    private fun queryTypeRefsInFile(path: String, tx: JdbcTransaction): List<TypeRefRow> {
        // Only import references are returned. filePath comes from the argument, because the query
        // matches the path exactly.
        return tx.jdbcConnection().query(
            "SELECT t.name, t.line, t.kind, t.qualifier, t.alias, t.family FROM type_refs t JOIN files f ON f.id = t.file_id WHERE f.path = ? AND t.kind = ?",
            path,
            "import",
        ) { rs ->
            TypeRefRow(
                path = path,
                name = rs.getString(1),
                line = rs.getInt(2),
                kind = rs.getString(3),
                qualifier = rs.getString(4),
                alias = rs.getString(5),
                family = rs.getString(6),
            )
        }
    }

    /** Read one joined `path, name, line, ...` type-ref row with its file path. */
    private fun readTypeRefWithFile(rs: ResultSet): TypeRefRow = TypeRefRow(
        path = rs.getString(1),
        name = rs.getString(2),
        line = rs.getInt(3),
        kind = rs.getString(4),
        qualifier = rs.getString(5),
        alias = rs.getString(6),
        family = rs.getString(7),
    )

    private fun queryAnnotationRefs(tx: JdbcTransaction): List<TypeRefRow> {
        // This scans every annotation reference in the index, with no ordering.
        return tx.jdbcConnection().query(
            "SELECT f.path, t.name, t.line, t.kind, t.qualifier, t.alias, t.family FROM type_refs t JOIN files f ON f.id = t.file_id WHERE t.kind = ?",
            "annotation",
        ) { rs ->
            readTypeRefWithFile(rs)
        }
    }

    /** Read one construction-call row into a [Construction]. */
    private fun readConstruction(rs: ResultSet): Construction = Construction(
        name = rs.getString(1),
        family = rs.getString(2),
        callerId = rs.getString(3),
        line = rs.getInt(4),
    )

    private fun queryConstructions(
        names: Collection<String>,
        tx: JdbcTransaction,
    ): List<Construction> {
        val all = ArrayList<Construction>()
        // Names are deduplicated, then queried in batches of 500 to stay under the parameter
        // limit. An empty input runs no query and returns an empty list.
        for (chunk in names.distinct().chunked(500)) {
            all.addAll(
                tx.jdbcConnection().query(
                    "SELECT name, family, caller_id, line FROM calls WHERE name IN (${SymbolQuerySupport.placeholders(chunk)}) AND constructs = 1",
                    *chunk.toTypedArray(),
                ) { rs ->
                    readConstruction(rs)
                },
            )
        }
        // Results are concatenated in batch order. Rows within a batch have no defined order.
        return all
    }

    private fun queryCallers(
        simpleName: String,
        family: String,
        tx: JdbcTransaction,
    ): List<Pair<String, Int>> {
        // There is no ORDER BY, so the order of the pairs is unspecified.
        return tx.jdbcConnection().query(
            "SELECT caller_id, line FROM calls WHERE name = ? AND constructs = 1 AND family = ?",
            simpleName,
            family,
        ) { rs ->
            rs.getString(1) to rs.getInt(2)
        }
    }

    private fun queryReferencingFiles(simpleName: String, tx: JdbcTransaction): List<String> {
        // DISTINCT lists a file once even when it names the supertype several times.
        return tx.jdbcConnection().query(
            "SELECT DISTINCT f.path FROM type_refs t JOIN files f ON f.id = t.file_id WHERE t.name = ? AND t.kind = ? ORDER BY f.path",
            simpleName,
            "supertype",
        ) { rs ->
            rs.getString(1)
        }
    }
}
