package app.indexer

import org.jetbrains.exposed.v1.core.Table

/** Files recorded per indexer, with their hash. */
object CompilerFilesTable : Table("compiler_files") {
    /**
     * Only indexer is indexed, and no key covers path.
     */
    val indexer = varchar("indexer", 60).index()
    val path = varchar("path", 1024)
    val contentHash = varchar("hash", 64)
}
