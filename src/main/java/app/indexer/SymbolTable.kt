/*
 * Maps the "calls" table through Exposed, one row per recorded call with its caller, file and call
 * details.
 */
package app.indexer

import org.jetbrains.exposed.v1.core.Table

internal object SymbolTable : Table("calls") {
    val callerId = varchar("caller_id", 32).index()
    val fileId = integer("file_id").index()
    val name = varchar("name", 300)
    val receiver = varchar("receiver", 300).nullable()
    val receiverType = varchar("receiver_type", 300).nullable()
    val arguments = text("arguments")
    val line = integer("line")
    val constructs = bool("constructs")
    val family = varchar("family", 20)
    /**
     * Non-unique composite index for lookups by name within a family.
     */
    init { index("calls_name", false, name, family) }
}
