/*
 * Maps the symbol_bodies table: three text fields per unique symbol id of up to 32 characters.
 */
package app.indexer

import org.jetbrains.exposed.v1.core.Table

object SymbolBodiesTable : Table("symbol_bodies") {
    val idColumn = varchar("id", 32)
    /**
     * Indexed for lookups by file id.
     */
    val fileIdColumn = integer("file_id").index()
    val snippetColumn = text("snippet")
    val parametersColumn = text("parameters")
    val blocksColumn = text("blocks")

    override val primaryKey = PrimaryKey(idColumn)
}
