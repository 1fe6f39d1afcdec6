package app.indexer

import java.sql.ResultSet
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/**
 * Holds the mapping of file paths to integer IDs for the `files` table.
 *
 * Existing IDs for all provided paths are loaded up front; IDs for paths not yet
 * in the table are assigned on demand, counting up from the current maximum ID.
 */
class FileIdMap(transaction: JdbcTransaction, paths: Collection<String>) {

  val loadedIds = HashMap<String, Int>()
  private val newIds = HashMap<String, Int>()
  private var nextId: Int

  init {
    // Paths are deduplicated and queried 500 at a time, bounding each IN list's parameters.
    for (batch in paths.distinct().chunked(500)) {
      val sql = "SELECT path, id FROM files WHERE path IN (${SymbolQuerySupport.placeholders(batch)})"
      ExposedHelpers.query(transaction.jdbcConnection(), sql, *batch.toTypedArray()) { rs: ResultSet ->
        loadedIds[rs.getString(1)] = rs.getInt(2)
      }
    }

    // On an empty table coalesce yields 0, so assignment starts at 1.
    nextId = ExposedHelpers.query(
      transaction.jdbcConnection(),
      "SELECT coalesce(max(id), 0) FROM files"
    ) { rs: ResultSet -> rs.getInt(1) }.single() + 1
  }

  fun findId(path: String): Int? = loadedIds[path] ?: newIds[path]

  /**
   * Assigned IDs stay in memory; nothing is inserted here.
   */
  fun getOrAssignId(path: String): Int {
    findId(path)?.let { return it }
    val id = nextId++
    newIds[path] = id
    return id
  }
}
