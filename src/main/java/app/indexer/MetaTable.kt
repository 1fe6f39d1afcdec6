/*
 * Maps the meta table: one text value per unique key of up to 100 characters.
 */
package app.indexer

import org.jetbrains.exposed.v1.core.Table

object MetaTable : Table("meta") {
    val keyColumn = varchar("key", 100)
    val valueColumn = text("value")

    override val primaryKey = PrimaryKey(keyColumn)
}
