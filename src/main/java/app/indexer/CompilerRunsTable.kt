package app.indexer

import org.jetbrains.exposed.v1.core.Table

/**
 * Summary of a compiler run.
 * One row per indexer; per-call verdicts live in [CompilerCallsTable].
 */
object CompilerRunsTable : Table("compiler_runs") {
    val indexerColumn = varchar("indexer", 60)
    val toolColumn = varchar("tool", 200)
    val ranAtColumn = long("ran_at")
    val generationColumn = varchar("generation", 40)
    val ambiguousColumn = integer("ambiguous")
    val unmatchedColumn = integer("unmatched")
    val staleColumn = integer("stale")
    /**
     * Keyed by indexer alone, so a new run for an indexer must replace its existing row.
     */
    override val primaryKey = PrimaryKey(indexerColumn)
}
