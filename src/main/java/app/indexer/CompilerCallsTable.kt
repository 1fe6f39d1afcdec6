package app.indexer

import org.jetbrains.exposed.v1.core.Table

/** Compiler verdict per call key of an indexer: the target's id and path. */
object CompilerCallsTable : Table("compiler_calls") {
    val indexer = varchar("indexer", 60).index()
    /**
     * The table declares no primary key, and only indexer is indexed for lookups.
     */
    val callKey = varchar("call_key", 700)
    val targetId = varchar("target_id", 32).nullable()
    val targetPath = varchar("target_path", 1024).nullable()
}
