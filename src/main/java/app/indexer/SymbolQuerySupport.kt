/*
 * Holds the shared JDBC-level pieces behind index queries: fixed column lists for selects,
 * lookups, batched updates and sums on the files table, builders for SQL fragments and their
 * parameters, and mappers that turn one ResultSet row into a model object. The extension functions
 * run on an open JdbcTransaction and go through its raw connection, so their statements join that
 * transaction's work. The mappers read columns by position, so each depends on the SELECT listing
 * columns in its order. toCall and toTypeRef also need a file id to path map such as loadPathsById
 * returns. The fragment builders return SQL text with "?" markers whose values the caller binds in
 * order.
 */
package app.indexer

import com.altatix.codeindexer.model.Declaration
import com.altatix.codeindexer.model.FileRow
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.codeindexer.resolve.CallResolver
import java.sql.ResultSet
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

internal object SymbolQuerySupport {
    val symbolColumns: List<Column<out Any?>> = listOf(
        SymbolsTable.idColumn, SymbolsTable.fileIdColumn, SymbolsTable.nameColumn, SymbolsTable.nameLowerColumn,
        SymbolsTable.ownerColumn, SymbolsTable.kindColumn, SymbolsTable.callableColumn,
        SymbolsTable.languageColumn, SymbolsTable.startLineColumn, SymbolsTable.endLineColumn, SymbolsTable.signatureColumn,
    )

    val bodyColumns: List<Column<out Any?>> = listOf(
        SymbolBodiesTable.idColumn, SymbolBodiesTable.fileIdColumn, SymbolBodiesTable.snippetColumn,
        SymbolBodiesTable.parametersColumn, SymbolBodiesTable.blocksColumn,
    )

    /**
     * Its order matches the positions toCall reads: caller id 1, file id 2 (swapped for a path),
     * then name, receiver, receiver type, arguments, line, constructs flag and family in 3 to 9.
     */
    val callColumns: List<Column<out Any?>> = listOf(
        SymbolTable.callerId, SymbolTable.fileId, SymbolTable.name, SymbolTable.receiver,
        SymbolTable.receiverType, SymbolTable.arguments, SymbolTable.line, SymbolTable.constructs,
        SymbolTable.family,
    )

    /**
     * Seven columns in the order toTypeRef reads them, with the file id first so it can be
     * replaced by a path.
     */
    val typeRefColumns: List<Column<out Any?>> = listOf(
        TypeRefsTable.fileIdColumn, TypeRefsTable.nameColumn, TypeRefsTable.lineColumn, TypeRefsTable.kindColumn,
        TypeRefsTable.qualifierColumn, TypeRefsTable.aliasColumn, TypeRefsTable.familyColumn,
    )

    val flowEdgeColumns: List<Column<out Any?>> = listOf(
        LinksTable.idColumn, LinksTable.fromIdColumn, LinksTable.toIdColumn,
        LinksTable.typeColumn, LinksTable.labelColumn,
        LinksTable.confidenceColumn, LinksTable.lineColumn,
    )

    val typeLinkColumns: List<Column<out Any?>> = listOf(
        TypeLinksTable.fromFileColumn, TypeLinksTable.lineColumn, TypeLinksTable.nameColumn,
        TypeLinksTable.kindColumn, TypeLinksTable.toFileColumn, TypeLinksTable.toIdColumn,
        TypeLinksTable.confidenceColumn,
    )

    fun JdbcTransaction.setCacheSize(): Boolean =
        jdbcConnection().createStatement().use { it.execute("PRAGMA cache_size = -2000") }

    /**
     * A null ids loads every file. An empty collection runs no query and returns an empty map. Ids
     * with no matching row are left out.
     */
    fun JdbcTransaction.loadPathsById(ids: Collection<Int>? = null): Map<Int, String> {
        // A repeated id overwrites the same key with the same path. For example, 1,200 ids run
        // three queries of 500, 500 and 200 ids.
        val map = HashMap<Int, String>()
        if (ids == null) {
            jdbcConnection().queryRows("SELECT id, path FROM files") { rs -> map.put(rs.getInt(1), rs.getString(2)) }
        } else {
            // Look up in batches of 500 ids per query.
            for (chunk in ids.chunked(500)) {
                // The ids are Ints, so the inlined list holds only digits and commas, and each
                // statement is capped at 500 ids.
                jdbcConnection().queryRows("SELECT id, path FROM files WHERE id IN (" + chunk.joinToString(",") + ")") { rs ->
                    map.put(rs.getInt(1), rs.getString(2))
                }
            }
        }
        return map
    }

    fun JdbcTransaction.updateColumnById(
        column: String,
        values: Map<String, Int>,
        ids: Map<String, Int>,
    ) {
        if (values.isEmpty()) return
        // The column name is placed into the SQL text, not bound, so it must be a column name of
        // files.
        jdbcConnection().prepareStatement("UPDATE files SET $column = ? WHERE id = ?").use { ps ->
            var n = 0
            // Example: values {"a.kt" to 3, "b.kt" to 5} with ids {"a.kt" to 7} batch one update
            // that sets the column to 3 on row 7, and b.kt is dropped.
            for ((path, value) in values) {
                // Paths with no known id are skipped. If none match, no batch is executed.
                val id = ids[path] ?: continue
                ps.setInt(1, value)
                ps.setInt(2, id)
                ps.addBatch()
                n++
            }
            if (n > 0) ps.executeBatch()
        }
    }

    fun JdbcTransaction.updateColumnByPath(
        column: String,
        paths: Collection<String>,
        values: Map<String, Int>,
    ) {
        // Unlike updateColumnById, rows are matched by path and every given path is batched.
        // Example: paths [a, b] with values {a to 4} set a to 4 and b to 0. A path with no row in
        // files matches nothing and changes nothing.
        if (paths.isEmpty()) return
        jdbcConnection().prepareStatement("UPDATE files SET $column = ? WHERE path = ?").use { ps ->
            for (path in paths) {
                // A path missing from values is written as 0, not skipped.
                ps.setInt(1, values[path] ?: 0)
                ps.setString(2, path)
                ps.addBatch()
            }
            ps.executeBatch()
        }
    }

    /**
     * An aggregate with no GROUP BY always yields exactly one row, so single() holds, and coalesce
     * turns the NULL sum of an empty table, or of a column that is NULL in every row, into 0. The
     * column name goes into the SQL text as in the update functions.
     */
    fun JdbcTransaction.sumColumn(column: String): Int =
        (jdbcConnection().queryRows("SELECT coalesce(sum($column), 0) FROM files") { it.getInt(1) }).single()

    /**
     * One "?" per value, e.g. three values give "?,?,?". An empty collection gives an empty
     * string.
     */
    fun placeholders(values: Collection<*>): String = values.joinToString(",") { "?" }

    // Escapes the LIKE wildcards `%` and `_` and the backslash itself.
    fun escapeLike(value: String): String =
        value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    // Subtree condition as a bare half-open range (no LIKE): rows that live under `path/`.
    // `>= "path/"` and `< "path0"` (next char after '/' is '0') keep out siblings whose names
    // extend the folder name (e.g. `packages/core-extra-pkg` vs `packages/core`).
    // An empty path matches every row with a non-empty path.
    fun pathCondition(column: String, path: String, recursive: Boolean): Pair<String, Array<Any>> =
        if (!recursive) {
            "$column.path = ?" to arrayOf(path)
        } else {
            // Trailing slashes are dropped, so "src/" and "src" both give the range ["src/",
            // "src0"). The non-recursive branch compares the path exactly as given.
            val p = path.trimEnd('/')
            // p is empty for "", "/" or a path of slashes only, and then the condition needs no
            // parameters. Otherwise two values are returned for the two "?" in order: column "f"
            // and path "src/app/" give "f.path >= ? AND f.path < ?" with "src/app/" and
            // "src/app0". The array size, one, zero or two, always equals the number of "?" in the
            // text.
            if (p.isEmpty()) "$column.path <> ''" to emptyArray()
            else "$column.path >= ? AND $column.path < ?" to arrayOf<Any>("$p/", "${p}0")
        }

    /**
     * Reads columns by position, so the SELECT must list them in this order.
     */
    fun toFileRow(rs: ResultSet): FileRow = FileRow(
        rs.getString(1), rs.getString(2),
        rs.getLong(3), rs.getLong(4),
        rs.getString(5), rs.getInt(6), rs.getString(7),
        rs.getInt(8) != 0, rs.getString(9),
    )

    /**
     * Ten columns by position, as in toFileRow: column 6 is an integer flag that is true when
     * non-zero, and columns 8 and 9 are read as Int.
     */
    fun toSymbolRow(rs: ResultSet): SymbolRow = SymbolRow(
        rs.getString(1), rs.getString(2), rs.getString(3),
        rs.getString(4), rs.getString(5),
        rs.getInt(6) != 0, rs.getString(7), rs.getInt(8), rs.getInt(9),
        rs.getString(10),
    )

    /**
     * Seven columns by position; column 5 is a non-zero flag and column 6 passes through
     * SymbolKinds.toLanguageFamily before it reaches the Declaration.
     */
    fun toDeclaration(rs: ResultSet): Declaration = Declaration(
        rs.getString(1), rs.getString(2), rs.getString(3),
        rs.getString(4), rs.getInt(5) != 0,
        SymbolKinds.toLanguageFamily(rs.getString(6)),
        rs.getString(7),
    )

    /**
     * Six columns by position; column 5 passes through SymbolKinds.toLanguageFamily, and a NULL in
     * column 6 becomes "" rather than null.
     */
    fun toCallable(rs: ResultSet): CallResolver.Callable = CallResolver.Callable(
        rs.getString(1), rs.getString(2), rs.getString(3),
        rs.getString(4), SymbolKinds.toLanguageFamily(rs.getString(5)),
        rs.getString(6) ?: "",
    )

    /**
     * Column 2 is a file id, turned into a path through paths. An unknown id gives "".
     */
    fun toCall(rs: ResultSet, paths: Map<Int, String>): CallResolver.Call = CallResolver.Call(
        rs.getString(1), rs.getString(3), rs.getString(4),
        rs.getString(5), rs.getString(6), rs.getInt(7),
        rs.getInt(8) != 0, rs.getString(9), paths[rs.getInt(2)] ?: "",
    )

    /**
     * Column 1 is a file id replaced by its path from paths, with "" for an unknown id; column 3
     * is read as Int and the others as strings.
     */
    fun toTypeRef(rs: ResultSet, paths: Map<Int, String>): TypeRefRow = TypeRefRow(
        paths[rs.getInt(1)] ?: "",
        rs.getString(2), rs.getInt(3), rs.getString(4),
        rs.getString(5), rs.getString(6), rs.getString(7),
    )
}
