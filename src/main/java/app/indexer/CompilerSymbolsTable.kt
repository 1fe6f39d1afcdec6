/*
 * Stores one row per compiler-reported definition, with its location. Rows are indexed by indexer
 * and by lower-cased name for lookup, while name keeps the original case.
 */
package app.indexer

import org.jetbrains.exposed.v1.core.Table

/** Definitions the compiler reported, per indexer; owners are joined by U+001F. */
object CompilerSymbolsTable : Table("compiler_symbols") {
    val indexer = varchar("indexer", 60).index()
    val nameLower = varchar("name_lower", 300).index()
    val name = varchar("name", 300)
    val owners = text("owners")
    val kind = varchar("kind", 20)
    val path = varchar("path", 1024)
    val line = integer("line")
}
