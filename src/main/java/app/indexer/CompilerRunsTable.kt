package app.indexer

import org.jetbrains.exposed.v1.core.Table

/**
 * Summary of a compiler run.
 * One row per indexer; per-call verdicts live in [CompilerCallsTable].
 */
object CompilerRunsTable : Table("compiler_runs") {
    val indexer = varchar("indexer", 60)
    val tool = varchar("tool", 200)
    val ranAt = long("ran_at")
    val generation = varchar("generation", 40)
    val ambiguous = integer("ambiguous")
    val unmatched = integer("unmatched")
    val stale = integer("stale")
    /**
     * Keyed by indexer alone, so a new run for an indexer must replace its existing row.
     */
    override val primaryKey = PrimaryKey(indexer)
}
