// Stand-in for the outside module com.altatix.sqlite: a SQLite file opened through Exposed's JDBC
// transactions and sqlite-jdbc, with its tables created and its schema version kept.
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction as exposedTransaction

class SqliteDatabase private constructor(private val url: String, private val database: Database) : AutoCloseable {

    /** The tables of a database and the version they belong to. */
    class Schema(val version: Int, val tables: List<Table>, val recreateOnVersionChange: Boolean)

    /** Runs [block] in one transaction; a call inside another transaction on this database joins it. */
    fun <T> transaction(block: JdbcTransaction.(JdbcTransaction) -> T): T =
        exposedTransaction(database) { block(this, this) }

    fun <T> read(block: JdbcTransaction.(JdbcTransaction) -> T): T = transaction(block)

    fun <T> write(block: JdbcTransaction.(JdbcTransaction) -> T): T = transaction(block)

    operator fun <T> invoke(block: JdbcTransaction.(JdbcTransaction) -> T): T = transaction(block)

    /** Moves the write-ahead log into the database file. */
    fun checkpoint() {
        plain(url) { it.createStatement().use { s -> s.execute("PRAGMA wal_checkpoint(TRUNCATE)") } }
    }

    /** Rebuilds the file; VACUUM cannot run inside a transaction, so it gets a plain connection. */
    fun vacuum() {
        plain(url) { it.createStatement().use { s -> s.execute("VACUUM") } }
    }

    override fun close() {
        TransactionManager.closeAndUnregister(database)
    }

    companion object {
        private const val BUSY_TIMEOUT_MS = 30_000

        /** Opens the file, creating it and any missing tables. */
        fun open(path: Path, tables: List<Table>): SqliteDatabase = open(path, tables, null)

        /**
         * Opens the file and creates missing tables; the version is kept in `PRAGMA user_version`,
         * and a file of another version starts empty when [Schema.recreateOnVersionChange] is set.
         */
        fun open(path: Path, schema: Schema): SqliteDatabase = open(path, schema.tables, schema)

        private fun open(path: Path, tables: List<Table>, schema: Schema?): SqliteDatabase {
            val file = path.toAbsolutePath()
            file.parent?.let { Files.createDirectories(it) }
            val url = "jdbc:sqlite:$file"
            if (schema != null && schema.recreateOnVersionChange && Files.exists(file) &&
                plain(url) { userVersion(it) } != schema.version
            ) {
                for (suffix in listOf("", "-wal", "-shm")) Files.deleteIfExists(Path.of("$file$suffix"))
            }
            plain(url) { it.createStatement().use { s -> s.execute("PRAGMA journal_mode=WAL") } }
            val database = Database.connect(url, driver = "org.sqlite.JDBC", setupConnection = { connection ->
                connection.createStatement().use { it.execute("PRAGMA busy_timeout = $BUSY_TIMEOUT_MS") }
            })
            val opened = SqliteDatabase(url, database)
            opened.transaction {
                SchemaUtils.create(*tables.toTypedArray())
                if (schema != null) (connection.connection as Connection).createStatement().use { it.execute("PRAGMA user_version = ${schema.version}") }
            }
            return opened
        }

        private fun userVersion(connection: Connection): Int =
            connection.createStatement().use { s -> s.executeQuery("PRAGMA user_version").use { if (it.next()) it.getInt(1) else 0 } }

        private fun <T> plain(url: String, block: (Connection) -> T): T =
            DriverManager.getConnection(url).use { connection ->
                connection.createStatement().use { it.execute("PRAGMA busy_timeout = $BUSY_TIMEOUT_MS") }
                block(connection)
            }
    }
}
