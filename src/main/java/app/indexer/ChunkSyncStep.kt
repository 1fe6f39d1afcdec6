package app.indexer

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap

internal class ChunkSyncStep(private val session: IndexSession, private val owner: SourceIndexer, private val resume: Boolean, private val sentPaths: ConcurrentHashMap.KeySetView<String, Boolean>) {
    suspend fun invokeTyped(scope: CoroutineScope): Long {
        // Paths are recorded before the sync, so they stay marked even if syncChunks throws.
        for (pair in session.parsed) sentPaths.add(pair.first.path)
        for (q in session.skipped) sentPaths.add(q.path)
        return owner.syncChunks(session, resume)
    }
}
