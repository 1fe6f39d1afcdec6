package app.indexer

import org.jetbrains.exposed.v1.core.Table

/**
 * Symbol references recorded per file, with an optional qualifier and alias.
 * Indexed by name and by alias.
 */
object TypeRefsTable : Table("type_refs") {
    val fileIdColumn = integer("file_id").index()
    val nameColumn = varchar("name", 300)
    val lineColumn = integer("line")
    val kindColumn = varchar("kind", 20)
    val qualifierColumn = varchar("qualifier", 1024).nullable()
    val aliasColumn = varchar("alias", 300).nullable()
    val familyColumn = varchar("family", 20)

    /**
     * No primary key is declared, so identical reference rows can coexist. Both indexes are
     * non-unique, and a lookup returns every matching row.
     */
    init {
        index("type_refs_name", false, nameColumn)
        index("type_refs_alias", false, aliasColumn)
    }
}
