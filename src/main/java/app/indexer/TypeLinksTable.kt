package app.indexer

import org.jetbrains.exposed.v1.core.Table

/**
 * Links from a named reference on a line of one file to the file, and
 * optionally the symbol, it resolves to, with a confidence label.
 */
object TypeLinksTable : Table("type_links") {
    val fromFileColumn = integer("from_file").index()
    val lineColumn = integer("line")
    val nameColumn = varchar("name", 300)
    val kindColumn = varchar("kind", 20)
    val toFileColumn = integer("to_file").index()
    /**
     * Null when the reference resolved to a file but not to a particular symbol. The to_file
     * column is never null.
     */
    val toIdColumn = varchar("to_id", 32).nullable()
    val confidenceColumn = varchar("confidence", 30)
}
