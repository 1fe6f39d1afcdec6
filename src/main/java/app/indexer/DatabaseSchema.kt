package app.indexer

import com.altatix.sqlite.SqliteDatabase

/** Builds and versions the index schema from the core tables and any providers' tables. */
internal object DatabaseSchema {

    /** Schema without any providers. */
    private val defaultSchema: SqliteDatabase.Schema = buildSchema(emptyList())

    fun buildSchema(providers: List<SchemaDefinition>): SqliteDatabase.Schema =
        SqliteDatabase.Schema(
            version = if (providers.isEmpty()) {
                // Version used when there are no providers.
                6
            } else {
                // Any change to a provider's version changes the schema version. For example,
                // providers at versions 1 and 2 give 6003.
                6000 + providers.sumOf { it.version }
            },
            tables = listOf(FilesTable, SymbolsTable, SymbolBodiesTable, SymbolTable, LinksTable, TypeRefsTable, TypeLinksTable, MetaTable) +
                providers.flatMap { it.tables },
            recreateOnVersionChange = true,
        )

}
