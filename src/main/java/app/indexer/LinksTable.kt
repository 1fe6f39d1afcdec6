package app.indexer

import org.jetbrains.exposed.v1.core.Table

/**
 * Edges of the flow graph, keyed by id and indexed on both endpoints.
 */
internal object LinksTable : Table("links") {
    /**
     * Links are looked up by either endpoint, hence an index on each.
     */
    val idColumn = varchar("id", 40)
    val fromIdColumn = varchar("from_id", 32).index()
    val toIdColumn = varchar("to_id", 32).index()
    val typeColumn = varchar("type", 10)
    val labelColumn = varchar("label", 300)
    val confidenceColumn = varchar("confidence", 30)
    val lineColumn = integer("line")
    /**
     * A duplicate id violates the primary key.
     */
    override val primaryKey = PrimaryKey(idColumn)
}
