/*
 * Maps the symbols table through Exposed: each row is keyed by its 32-character id and indexed by
 * file id, with further non-unique indexes on owner and on name_lower, language and kind.
 */
package app.indexer

import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.Table.PrimaryKey

/** Declarations discovered in indexed source files. */
object SymbolsTable : Table("symbols") {
    val idColumn = varchar("id", 32)
    val fileIdColumn = integer("file_id").index()
    val nameColumn = varchar("name", 300)
    val nameLowerColumn = varchar("name_lower", 300)
    val ownerColumn = varchar("owner", 300)
    val kindColumn = varchar("kind", 20)
    val callableColumn = bool("callable")
    val languageColumn = varchar("language", 20)
    val startLineColumn = integer("start_line")
    val endLineColumn = integer("end_line")
    val signatureColumn = text("signature")

    override val primaryKey = PrimaryKey(idColumn)

    init {
        // The column order lets this index serve lookups on name_lower alone, on name_lower plus
        // language, or on all three columns.
        index("symbols_names", false, nameLowerColumn, languageColumn, kindColumn)
        index("symbols_owner", false, ownerColumn)
    }
}
