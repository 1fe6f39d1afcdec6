/*
 * Provides small JDBC helpers used under an Exposed transaction: reads and updates on a prepared
 * statement, plus batched inserts built from Exposed column names. Every helper binds parameters
 * by position through one private binder, so values must come in the same order as the ? marks.
 * Each statement is closed when its helper returns.
 */
package app.indexer

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/** The JDBC connection under an Exposed transaction. */
fun JdbcTransaction.jdbcConnection(): Connection = connection.connection as Connection

/** Runs [sql] with [params] bound in order and maps every row, in order. */
fun <T> Connection.query(sql: String, vararg params: Any?, mapper: (ResultSet) -> T): List<T> =
    queryRows(sql, params, mapper)

/**
 * The whole result set is read into a list before returning.
 */
fun <T> Connection.queryRows(sql: String, params: Array<out Any?> = emptyArray(), mapper: (ResultSet) -> T): List<T> =
    prepareStatement(sql).use { statement ->
        bind(statement, params)
        statement.executeQuery().use { rs ->
            val rows = ArrayList<T>()
            // The mapper sees the cursor on the current row and must not advance it.
            while (rs.next()) rows += mapper(rs)
            rows
        }
    }

/** Runs an update with [params] bound in order and returns the changed row count. */
fun Connection.update(sql: String, vararg params: Any?): Int =
    prepareStatement(sql).use { statement ->
        bind(statement, params)
        statement.executeUpdate()
    }

/** Inserts one row per element of [rows] into [columns] of [table], in batches. */
fun <T> JdbcTransaction.insertRows(
    table: Table,
    columns: List<Column<*>>,
    rows: Iterable<T>,
    values: (T) -> Array<out Any?>,
) {
    // Column and table names are double-quoted, so names that clash with SQL keywords still work.
    // values must return one entry per column, in the order of columns.
    val names = columns.joinToString(", ") { "\"${it.name}\"" }
    val sql = "INSERT INTO \"${table.tableName}\" ($names) VALUES (${SymbolQuerySupport.placeholders(columns)})"
    jdbcConnection().prepareStatement(sql).use { statement ->
        var pending = 0
        for (row in rows) {
            bind(statement, values(row))
            statement.addBatch()
            // A batch is sent every 1000 rows to bound how many bound rows wait in memory.
            // Example: 2,500 rows run as batches of 1000, 1000 and 500.
            if (++pending == 1000) {
                statement.executeBatch()
                pending = 0
            }
        }
        // Sends the remainder. An empty iterable sends nothing.
        if (pending > 0) statement.executeBatch()
    }
}

private fun bind(statement: PreparedStatement, params: Array<out Any?>) {
    params.forEachIndexed { i, value ->
        when (value) {
            // Nulls are bound with Types.NULL, and Booleans are bound as 1 or 0, since SQLite has
            // no boolean type.
            null -> statement.setNull(i + 1, java.sql.Types.NULL)
            is Boolean -> statement.setInt(i + 1, if (value) 1 else 0)
            else -> statement.setObject(i + 1, value)
        }
    }
}

/** The same helpers in the form the symbol queries call them. */
object ExposedHelpers {
    /**
     * These are the same operations as jdbcConnection and queryRows, offered under the names the
     * symbol queries import.
     */
    fun JdbcTransaction.connectionOf(): Connection = jdbcConnection()

    fun <T> query(conn: Connection, sql: String, vararg params: Any?, mapper: (ResultSet) -> T): List<T> =
        conn.queryRows(sql, params, mapper)
}
