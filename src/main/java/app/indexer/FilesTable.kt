/*
 * Declares the Exposed schema for the `files` table: one row per indexed file, keyed by an integer
 * ID, with the path unique so each path maps to at most one row.
 */
package app.indexer

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

object FilesTable : Table("files") {
  /**
   * FileIdMap numbers paths not yet in the table from the maximum value of this column plus one.
   */
  val idColumn = integer("id").autoIncrement()

  val pathColumn: Column<String> = varchar("path", 1024).uniqueIndex()

  val languageColumn: Column<String> = varchar("language", 20)
  val sizeColumn: Column<Long> = long("size")
  val mtimeColumn: Column<Long> = long("mtime")

  val hashColumn: Column<String> = varchar("hash", 64)

  private val linesColumn: Column<Int> = integer("lines")

  /** Reason the file was skipped, or null. */
  val skippedColumn: Column<String?> = varchar("skipped", 200).nullable()

  private val hasErrorColumn = bool("has_error").default(false)

  val packageColumn: Column<String?> = varchar("package", 500).nullable()
  private val unresolvedCallsColumn = integer("unresolved_calls").default(0)
  private val unresolvedTypesColumn = integer("unresolved_types").default(0)

  override val primaryKey = PrimaryKey(idColumn)
}
