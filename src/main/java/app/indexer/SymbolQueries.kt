package app.indexer

import com.altatix.client.Json
import com.altatix.client.response.Parameter
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeName
import com.altatix.sourceparser.parse.ParsedBlock
import com.altatix.sqlite.SqliteDatabase
import app.indexer.ExposedHelpers.connectionOf
import app.indexer.SymbolQuerySupport.loadPathsById
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import tools.jackson.core.type.TypeReference
import java.sql.ResultSet

/**
 * Symbol and file lookups on the code index in [SqliteDatabase]. Symbol queries select the columns
 * `s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, s.start_line, s.end_line, s.signature`
 * (+ `b.snippet`) in that order.
 */
class SymbolQueries(private val database: SqliteDatabase) {
    // Jackson type references for the JSON columns of `symbol_bodies`.
    companion object {
        private val parametersType = object : TypeReference<List<Parameter>>() {}
        private val blocksType = object : TypeReference<List<ParsedBlock>>() {}
    }

    /** A symbol with its stored snippet, or null when the id is unknown. */
    fun findById(id: String): SymbolRow? = database.transaction { queryById(id, it) }

    /**
     * An empty collection returns without opening a transaction.
     */
    fun loadSnippets(ids: Collection<String>): Map<String, String> = if (ids.isEmpty()) emptyMap() else database.transaction { querySnippets(ids, it) }

    /** Body parts (parameters, blocks) decoded straight from the `symbol_bodies` JSON columns. */
    fun findBodyParts(id: String): Pair<List<Parameter>, List<ParsedBlock>>? = database.transaction { queryBodyParts(id, it) }

    fun findByExactNames(names: Collection<String>): List<SymbolRow> {
        // Duplicates are dropped before chunking so they don't use up parameter slots. Names are
        // compared with name_lower as given and are not lowercased here.
        val queryNames = names.distinct()
        if (queryNames.isEmpty()) return emptyList()
        return database.transaction { queryByExactNames(queryNames, it) }
    }

    fun findByNames(names: Collection<String>): List<SymbolRow> {
        // Names are compared with name_lower as given and are not lowercased here.
        val queryNames = names.distinct()
        if (queryNames.isEmpty()) return emptyList()
        return database.transaction { queryByNames(queryNames, it) }
    }

    fun findByFilePath(filePath: String): List<SymbolRow> = database.transaction { queryByFilePath(filePath, it) }

    fun findNonCallable(path: String, isDir: Boolean): List<SymbolRow> = database.transaction { queryNonCallable(path, isDir, it) }

    /** Maps each file path to the kind of its main type declaration: the one named like the file, else the first one. */
    fun findPackageByPath(): Map<String, String> = database.transaction { queryPackageByPath(it) }

    /** Distinct non-callable type symbols with their file's package. */
    fun findTypeNames(): List<TypeName> = database.transaction { queryTypeNames(it) }

    /** Callable members of one owner in one language. */
    fun findMembers(
        owner: String,
        language: String,
    ): List<SymbolRow> = database.transaction { queryMembers(owner, language, it) }

    fun searchByNameContaining(
        query: String,
        limit: Int,
    ): List<SymbolRow> {
        // SQLite treats a negative LIMIT as no limit, so this guard is what keeps a non-positive
        // limit from returning every match.
        if (limit <= 0) return emptyList()
        return database.transaction { querySearchContaining(query, limit, it) }
    }

    /**
     * Name search over the given languages, leaving out `element` symbols. The first tier holds names that
     * start with the query's first character and contain every query character in order; for queries of
     * three or more characters, names matching that pattern elsewhere fill up the rest of [limit]. Within a
     * tier, names starting with the whole query rank first, then shorter names.
     */
    fun searchByPrefix(
        query: String,
        languages: Collection<String>,
        limit: Int,
    ): List<SymbolRow> {
        val q = query.lowercase()
        // q[0] below needs a non-empty query. A zero limit would also make the second tier's limit
        // arithmetic meaningless.
        if (q.isEmpty() || languages.isEmpty() || limit <= 0) return emptyList()
        // `%`, `_` and `\` in the user's query must stay literal inside the escaped patterns below.
        val esc = q.map { c -> if (c == '%' || c == '_' || c == '\\') "\\$c" else c.toString() }
        // LIKE patterns built from the escaped query.
        val sub = esc.joinToString("%") // every query character, in order
        val prefixPattern = esc.joinToString("") + "%" // starts with the query
        // Range of names starting with the query's first character; it has no upper bound when that
        // character is the last UTF-16 code unit.
        val lowerBound = q[0].toString()
        // For "foo" the range is "f" up to but not including "g", which holds every name starting
        // with 'f'. 0xFFFF has no next code unit, so there is no upper bound then.
        val upper =
            q[0].let { if (it.code < 0xFFFF) (it + 1).toString() else null }

        // This filter goes inside the index subquery, so its language placeholders are bound after
        // the tier's own parameters.
        val pred = "kind <> 'element' AND language IN (${SymbolQuerySupport.placeholders(languages)})"

        // One tier: the ranked and limited selection runs on the `symbols_names` index inside the
        // `rowid IN (...)` subquery, so the join with `files` only touches the selected rows.
        fun tier(
            tx: JdbcTransaction,
            tierPred: String,
            params: Array<out Any?>,
            tierLimit: Int,
        ): List<SymbolRow> {
            // The outer ORDER BY repeats the inner ranking because rowid IN (...) does not keep
            // the subquery's order.
            val sql =
                "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                    "s.start_line, s.end_line, s.signature " +
                    "FROM symbols s JOIN files f ON f.id = s.file_id " +
                    "WHERE s.rowid IN (SELECT rowid FROM symbols INDEXED BY symbols_names WHERE $tierPred AND $pred " +
                    "ORDER BY (name_lower LIKE ? ESCAPE '\\') DESC, length(name_lower), name_lower LIMIT ?) " +
                    "ORDER BY (s.name_lower LIKE ? ESCAPE '\\') DESC, length(s.name_lower), " +
                    "s.name_lower, f.path, s.start_line"
            // Arguments are bound in placeholder order: the tier's own params, then the languages
            // from pred, then prefixPattern for the inner ORDER BY, the tier limit, and prefixPattern
            // for the outer ORDER BY.
            return ExposedHelpers.query(
                tx.connectionOf(),
                sql,
                *params,
                *languages.toTypedArray(),
                prefixPattern,
                tierLimit,
                prefixPattern,
            ) { SymbolQuerySupport.toSymbolRow(it) }
        }
        // Both tiers run in one transaction, so the second one's exclusion matches what the first
        // one saw.
        return database.transaction { tx ->
            val matched =
                if (upper != null) {
                    // For "abc", sub is "a%b%c" and this tier matches "a%b%c%", e.g. "axbyc". The
                    // range states the same first character as a comparison on name_lower.
                    tier(
                        tx,
                        "name_lower >= ? AND name_lower < ? AND name_lower LIKE ? ESCAPE '\\'",
                        arrayOf(lowerBound, upper, sub + "%"),
                        limit,
                    )
                } else {
                    tier(
                        tx,
                        "name_lower >= ? AND name_lower LIKE ? ESCAPE '\\'",
                        arrayOf(lowerBound, sub + "%"),
                        limit,
                    )
                }
            // Longer queries also look for matches that don't start with the first character.
            if (matched.size < limit && q.length >= 3) {
                // Skipping the first character's range loses nothing here: the first tier came
                // back under its limit, so it already holds every match in that range, and
                // excluding the range keeps rows from showing up twice.
                if (upper != null) {
                    matched +
                        tier(
                            tx,
                            "name_lower LIKE ? ESCAPE '\\' AND NOT (name_lower >= ? AND name_lower < ?)",
                            arrayOf("%" + sub + "%", lowerBound, upper),
                            limit - matched.size,
                        )
                } else {
                    // With no upper bound, the first tier covered every name from lowerBound
                    // upward, so the rest is everything below it.
                    matched +
                        tier(
                            tx,
                            "name_lower LIKE ? ESCAPE '\\' AND name_lower < ?",
                            arrayOf("%" + sub + "%", lowerBound),
                            limit - matched.size,
                        )
                }
            } else {
                matched
            }
        }
    }

    fun findByOwner(
        owner: String,
        languages: Collection<String>,
        limit: Int,
    ): List<SymbolRow> {
        // [owner] is compared with s.owner for equality. An empty one returns nothing.
        if (owner.isEmpty() || languages.isEmpty() || limit <= 0) return emptyList()
        return database.transaction { queryByOwner(languages, owner, limit, it) }
    }

    fun findFilePaths(
        substring: String,
        limit: Int,
    ): List<String> {
        // Same guard as in searchByNameContaining: a negative LIMIT would return every path.
        if (limit <= 0) return emptyList()
        return database.transaction { queryFilePaths(substring, limit, it) }
    }

    /** Every indexed symbol. */
    fun findAllSymbols(): List<SymbolRow> = database.transaction { queryAllSymbols(it) }

    /** A symbol row followed by its snippet column; a missing snippet becomes empty. */
    private fun mapRowWithSnippet(rs: ResultSet): SymbolRow = SymbolQuerySupport.toSymbolRow(rs).copy(snippet = rs.getString(11) ?: "")

    /**
     * The LEFT JOIN keeps symbols that have no symbol_bodies row; their snippet comes back empty.
     */
    private fun queryById(
        id: String,
        tx: JdbcTransaction,
    ): SymbolRow? =
        ExposedHelpers
            .query(
                tx.connectionOf(),
                "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                    "s.start_line, s.end_line, s.signature, b.snippet " +
                    "FROM symbols s JOIN files f ON f.id = s.file_id " +
                    "LEFT JOIN symbol_bodies b ON b.id = s.id WHERE s.id = ?",
                id,
            ) { mapRowWithSnippet(it) }
            .firstOrNull()

    private fun querySnippets(
        ids: Collection<String>,
        tx: JdbcTransaction,
    ): HashMap<String, String> {
        val out = HashMap<String, String>()
        // Chunks of 500 keep each statement's bound parameters well under SQLite's per-statement
        // limit. Ids with no body row are simply absent from the map.
        for (chunk in ids.distinct().chunked(500)) {
            ExposedHelpers.query(
                tx.connectionOf(),
                "SELECT id, snippet FROM symbol_bodies WHERE id IN (${SymbolQuerySupport.placeholders(chunk)})",
                *chunk.toTypedArray(),
            ) { out[it.getString(1)] = it.getString(2) }
        }
        return out
    }

    /**
     * Returns null when the id has no symbol_bodies row.
     */
    private fun queryBodyParts(
        id: String,
        tx: JdbcTransaction,
    ): Pair<List<Parameter>, List<ParsedBlock>>? =
        ExposedHelpers
            .query(
                tx.connectionOf(),
                "SELECT parameters, blocks FROM symbol_bodies WHERE id = ?",
                id,
            ) {
                val parameters =
                    Json.mapper.readValue(it.getString(1), parametersType)
                val blocks = Json.mapper.readValue(it.getString(2), blocksType)
                parameters to blocks
            }.firstOrNull()

    /** Symbols whose lowercase name is one of [names], at most 200 in total. */
    private fun queryByExactNames(
        names: List<String>,
        tx: JdbcTransaction,
    ): List<SymbolRow> {
        val maxRows = 200
        val out = mutableListOf<SymbolRow>()
        // The 200-row cap spans all chunks. For 700 names, if the first chunk of 500 returns 150
        // rows, the second chunk runs with LIMIT 50.
        for (chunk in names.chunked(500)) {
            val remaining = maxRows - out.size
            if (remaining <= 0) break
            out +=
                ExposedHelpers.query(
                    tx.connectionOf(),
                    "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                        "s.start_line, s.end_line, s.signature " +
                        "FROM symbols s JOIN files f ON f.id = s.file_id " +
                        "WHERE s.name_lower IN (${SymbolQuerySupport.placeholders(chunk)}) LIMIT ?",
                    *chunk.toTypedArray(),
                    remaining,
                ) { SymbolQuerySupport.toSymbolRow(it) }
        }
        return out
    }

    /** Symbols whose lowercase name is one of [names], at most 4000 per batch of 500 names. */
    private fun queryByNames(
        names: List<String>,
        tx: JdbcTransaction,
    ): List<SymbolRow> {
        val out = ArrayList<SymbolRow>()
        // The 4000 cap applies per chunk, not overall: 1200 names make three chunks and up to
        // 12000 rows.
        for (chunk in names.chunked(500)) {
            out +=
                ExposedHelpers.query(
                    tx.connectionOf(),
                    "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                        "s.start_line, s.end_line, s.signature " +
                        "FROM symbols s JOIN files f ON f.id = s.file_id " +
                        "WHERE s.name_lower IN (${SymbolQuerySupport.placeholders(chunk)}) LIMIT 4000",
                    *chunk.toTypedArray(),
                ) { SymbolQuerySupport.toSymbolRow(it) }
        }
        return out
    }

    /** Every symbol indexed for one file, in line order. */
    private fun queryByFilePath(
        filePath: String,
        tx: JdbcTransaction,
    ): List<SymbolRow> =
        ExposedHelpers.query(
            tx.connectionOf(),
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature " +
                "FROM files f JOIN symbols s ON s.file_id = f.id WHERE f.path = ? ORDER BY s.start_line",
            filePath,
        ) { SymbolQuerySupport.toSymbolRow(it) }

    private fun queryNonCallable(
        path: String,
        isDir: Boolean,
        tx: JdbcTransaction,
    ): List<SymbolRow> {
        val (pathCond, args) = SymbolQuerySupport.pathCondition("f", path, isDir)
        return ExposedHelpers.query(
            tx.connectionOf(),
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature " +
                "FROM files f JOIN symbols s ON s.file_id = f.id " +
                "WHERE $pathCond AND s.callable = 0 AND s.kind <> 'element' ORDER BY f.path, s.start_line",
            *args,
        ) { SymbolQuerySupport.toSymbolRow(it) }
    }

    // A non-callable type declaration of one file, with the line it starts on.
    private class Candidate(
        val path: String,
        val name: String,
        val kind: String,
        val line: Int,
    )

    private fun queryPackageByPath(tx: JdbcTransaction): Map<String, String> {
        val pathsById = tx.loadPathsById()
        // Symbols whose file path is unknown are left out.
        val candidates =
            ExposedHelpers
                .query(
                    tx.connectionOf(),
                    "SELECT file_id, name, kind, start_line FROM symbols " +
                        "WHERE callable = 0 AND kind IN (${SymbolQuerySupport.placeholders(SymbolKinds.getKeywords())})",
                    *SymbolKinds.getKeywords().toTypedArray(),
                ) {
                    // File ids missing from pathsById become "" and are dropped by the filter.
                    Candidate(pathsById[it.getInt(1)].orEmpty(), it.getString(2), it.getString(3), it.getInt(4))
                }.filter { it.path.isNotEmpty() }
        // The result map is ordered by path.
        return candidates.groupBy { it.path }.toSortedMap().mapValues { (path, declarations) ->
            pickFileKind(declarations, path)
        }
    }

    /** The kind of the declaration named like the file at [path], else of the first declaration by line. */
    private fun pickFileKind(
        declarations: List<Candidate>,
        path: String,
    ): String {
        // "src/a/Foo.kt" gives "Foo", and "Foo.test.kt" also gives "Foo". A path without '/' is
        // taken whole.
        val expectedClass = path.substringAfterLast('/').substringBefore('.')
        val sorted = declarations.sortedBy { it.line }
        // groupBy never yields an empty group, so first() always has an element.
        val picked = sorted.firstOrNull { it.name == expectedClass } ?: sorted.first()
        return picked.kind
    }

    /**
     * Constructor arguments follow the SELECT order: language, name, kind, package, owner.
     */
    private fun mapTypeName(rs: ResultSet): TypeName =
        TypeName(
            rs.getString(1),
            rs.getString(2),
            rs.getString(3),
            rs.getString(4),
            rs.getString(5),
        )

    private fun queryTypeNames(tx: JdbcTransaction): List<TypeName> {
        return ExposedHelpers.query(
            tx.connectionOf(),
            "SELECT DISTINCT s.language, s.name, s.kind, f.package, s.owner " +
                "FROM symbols s JOIN files f ON f.id = s.file_id " +
                "WHERE s.callable = 0 AND s.kind IN (${SymbolQuerySupport.placeholders(SymbolKinds.getKeywords())})",
            *SymbolKinds.getKeywords().toTypedArray(),
        ) { mapTypeName(it) }
    }

    private fun queryMembers(
        owner: String,
        language: String,
        tx: JdbcTransaction,
    ): List<SymbolRow> =
        ExposedHelpers.query(
            tx.connectionOf(),
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature " +
                "FROM symbols s JOIN files f ON f.id = s.file_id " +
                "WHERE s.owner = ? AND s.callable = 1 AND s.language = ? ORDER BY f.path, s.start_line",
            owner,
            language,
        ) { SymbolQuerySupport.toSymbolRow(it) }

    private fun querySearchContaining(
        query: String,
        limit: Int,
        tx: JdbcTransaction,
    ): List<SymbolRow> {
        // The shortest names containing the query are picked on the `symbols_names` index, and only
        // those rows are joined with `files`.
        val q = query.lowercase()
        // An empty query gives "%%", which matches every name, shortest first.
        val likeContains = "%" + SymbolQuerySupport.escapeLike(q) + "%"

        return ExposedHelpers.query(
            tx.connectionOf(),
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature " +
                "FROM symbols s JOIN files f ON f.id = s.file_id " +
                "WHERE s.rowid IN (SELECT rowid FROM symbols INDEXED BY symbols_names " +
                "WHERE name_lower LIKE ? ESCAPE '\\' ORDER BY length(name_lower) LIMIT ?) " +
                "ORDER BY length(s.name_lower), s.name_lower, f.path, s.start_line",
            likeContains,
            limit,
        ) { SymbolQuerySupport.toSymbolRow(it) }
    }

    private fun queryByOwner(
        languages: Collection<String>,
        owner: String,
        limit: Int,
        tx: JdbcTransaction,
    ): List<SymbolRow> =
        ExposedHelpers.query(
            tx.connectionOf(),
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature " +
                "FROM symbols s JOIN files f ON f.id = s.file_id " +
                "WHERE s.owner = ? AND s.kind <> 'element' " +
                "AND s.language IN (${SymbolQuerySupport.placeholders(languages)}) " +
                "ORDER BY f.path, s.start_line LIMIT ?",
            owner,
            *languages.toTypedArray(),
            limit,
        ) { SymbolQuerySupport.toSymbolRow(it) }

    private fun queryFilePaths(
        substring: String,
        limit: Int,
        tx: JdbcTransaction,
    ): List<String> {
        val lower = substring.lowercase()
        // Rows with a non-null skipped column are left out. The query is lowercased to compare
        // with lower(path).
        return ExposedHelpers.query(
            tx.connectionOf(),
            "SELECT path FROM files WHERE skipped IS NULL AND lower(path) LIKE ? ESCAPE '\\' " +
                "ORDER BY length(path) LIMIT ?",
            "%" + SymbolQuerySupport.escapeLike(lower) + "%",
            limit,
        ) { it.getString(1) }
    }

    private fun queryAllSymbols(tx: JdbcTransaction): List<SymbolRow> =
        ExposedHelpers.query(
            tx.connectionOf(),
            "SELECT s.id, f.path, s.name, s.owner, s.kind, s.callable, s.language, " +
                "s.start_line, s.end_line, s.signature " +
                "FROM files f JOIN symbols s ON s.file_id = f.id",
        ) { SymbolQuerySupport.toSymbolRow(it) }
}
