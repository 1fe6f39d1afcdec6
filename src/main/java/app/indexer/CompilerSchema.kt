/*
 * Groups the four compiler-fact tables so they can be handled together.
 */
package app.indexer

import org.jetbrains.exposed.v1.core.Table

/** The tables of the compiler-facts database. */
object CompilerSchema {
    val tables: List<Table> = listOf(CompilerRunsTable, CompilerFilesTable, CompilerCallsTable, CompilerSymbolsTable)
}
