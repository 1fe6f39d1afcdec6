package app.indexer

import com.altatix.codeindexer.compiler.CompilerCalls
import com.altatix.codeindexer.compiler.CompilerDefinition
import com.altatix.codeindexer.compiler.CompilerRun
import com.altatix.codeindexer.compiler.CompilerVerdict
import com.altatix.codeindexer.resolve.CallResolver
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import java.sql.ResultSet
import java.util.UUID
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Reads the compiler indexer's symbol facts back out of SQLite, for three consumers:
 *
 * - [resolverFor] answers, per recorded call site, the verdict the compiler recorded for it.
 * - [lookupDefinitions] resolves definition requests to compiler-recorded declarations.
 * - [runs] lists, per indexer, when it last ran and what it found.
 *
 * A recorded fact is only used while the files behind it still hash to what the
 * indexer recorded. The database is opened for each operation and closed right after.
 */
class SymbolIndex(
    private val dbPath: Path,
) {
    private class Entry(
        val indexer: String,
        val verdict: CompilerVerdict,
    )

    /**
     * Everything the symbol-fact queries need, held fully in memory: the runs,
     * the recorded file hashes per indexer and the recorded call verdicts.
     */
    private class Snapshot(
        val runs: List<CompilerRun>,
        val digest: String,
        val hashesByIndexer: Map<String, Map<String, String>>,
        // call_key -> the (indexer, verdict) answers, in indexer order.
        val verdictsByCallKey: Map<String, List<Entry>>,
    )

    // Built on the first read, then rebuilt after every save or remove.
    @Volatile
    private var cache: Snapshot? = null

    /**
     * The epoch of the recorded runs: `indexer:generation` for each run, in indexer
     * order; empty when nothing was recorded.
     */
    fun digest(): String = snapshot().digest

    fun runs(): List<CompilerRun> = snapshot().runs

    /**
     * Double-checked: the volatile read avoids the lock once a snapshot exists. The second check
     * stops two first readers from both loading it.
     */
    private fun snapshot(): Snapshot =
        cache ?: synchronized(this) {
            cache ?: readSnapshot().also { cache = it }
        }

    /**
     * True only when the file was recorded for this indexer and still carries exactly
     * the recorded content hash.
     */
    private fun isUnchanged(
        snapshot: Snapshot,
        indexer: String,
        path: String,
        currentHash: (String) -> String?,
    ): Boolean {
        val recorded = snapshot.hashesByIndexer[indexer]?.get(path) ?: return false
        // A file whose current hash is null never matches a recorded hash.
        return recorded == currentHash(path)
    }

    fun resolverFor(
        currentHash: (String) -> String?,
    ): Pair<CallVerdicts, String> {
        val snapshot = snapshot()
        // With no recorded verdicts every call gets the default answer, but the digest is still
        // returned so callers can tell which epoch they saw.
        if (snapshot.verdictsByCallKey.isEmpty()) return CallVerdicts.DEFAULT to snapshot.digest

        fun find(call: CallResolver.Call): CompilerVerdict? {
            val captured = snapshot.verdictsByCallKey[CompilerCalls.buildKey(call.callerId, call.line, call.name)] ?: return null
            for (entry in captured) {
                // An entry is used only while the calling file still hashes to what that indexer
                // recorded. Otherwise the next indexer's answer is tried, so the first indexer in
                // name order with fresh facts wins.
                if (!isUnchanged(snapshot, entry.indexer, call.path, currentHash)) continue
                val verdict = entry.verdict
                // An External verdict needs only the caller's file to be unchanged. A Target
                // verdict also needs the target's file unchanged for the same indexer, or it is
                // skipped.
                if (
                    verdict !is CompilerVerdict.Target ||
                    isUnchanged(snapshot, entry.indexer, verdict.path, currentHash)
                ) {
                    return verdict
                }
            }
            return null
        }
        return CallVerdicts { call -> find(call) } to snapshot.digest
    }

    /**
     * Resolves definition requests (owner names followed by the symbol name) to the
     * declarations the compiler recorded, keeping only those whose file still hashes
     * to what the indexer saw. Requests without an accepted declaration are left out.
     */
    fun lookupDefinitions(
        requests: Collection<List<String>>,
        currentHash: (String) -> String?,
    ): Map<List<String>, List<CompilerDefinition>> {
        val snapshot = snapshot()
        val uncached = requests.filter { it.isNotEmpty() }.distinct()
        // With no recorded hashes no declaration could pass isUnchanged, so the database is not
        // opened.
        if (uncached.isEmpty() || snapshot.hashesByIndexer.isEmpty() || !Files.exists(dbPath)) return emptyMap()
        val ownerSeparator = "\u001F"
        val candidates =
            SqliteDatabase.open(dbPath, CompilerSchema.tables).use { database ->
                database.read { transaction -> transaction.queryCandidates(uncached, ownerSeparator) }
            }

        // Each distinct candidate path is hashed at most once per lookup.
        val hashCache = HashMap<String, String?>()
        // containsKey is checked, not the value, so a path whose hash is null is also looked up
        // only once.
        val cachedHash: (String) -> String? = { path ->
            if (hashCache.containsKey(path)) hashCache[path] else currentHash(path).also { hashCache[path] = it }
        }
        val result = LinkedHashMap<List<String>, List<CompilerDefinition>>()
        for ((request, found) in candidates) {
            val accepted =
                found
                    .filter { (indexer, definition) -> isUnchanged(snapshot, indexer, definition.path, cachedHash) }
                    .map { it.second }
                    .distinct()
            // Requests with no surviving declaration are left out rather than mapped to an empty
            // list.
            if (accepted.isNotEmpty()) result[request] = accepted
        }
        return result
    }

    // One SELECT per request; an owner-qualified request matches the exact owners or
    // any owners ending in the separator followed by the qualifier.
    private fun JdbcTransaction.queryCandidates(
        requests: List<List<String>>,
        ownerSeparator: String,
    ): Map<List<String>, List<Pair<String, CompilerDefinition>>> =
        requests.associateWith { request ->
            val name = request.last()
            val owner = request.dropLast(1).joinToString(ownerSeparator)
            if (owner.isEmpty()) {
                // The name must match in both columns, so the lookup stays case-sensitive even
                // though name_lower is compared too.
                jdbcConnection().queryRows(
                    "SELECT indexer, name, owners, kind, path, line FROM compiler_symbols WHERE name_lower = ? AND name = ? ORDER BY indexer, path, line",
                    arrayOf<Any?>(name.lowercase(), name),
                    this@SymbolIndex::readDefinition,
                )
            } else {
                // The leading separator makes this a whole-owner suffix match. For the request [B,
                // C, foo], the owner "B␟C" matches stored "A␟B␟C" but not "XB␟C".
                val qualified = ownerSeparator + owner
                jdbcConnection().queryRows(
                    "SELECT indexer, name, owners, kind, path, line FROM compiler_symbols WHERE name_lower = ? AND name = ? AND (owners = ? OR substr(owners, -length(?)) = ?) ORDER BY indexer, path, line",
                    arrayOf<Any?>(name.lowercase(), name, owner, qualified, qualified),
                    this@SymbolIndex::readDefinition,
                )
            }
        }

    // Maps a compiler_symbols row to its indexer and the recorded declaration.
    private fun readDefinition(row: ResultSet): Pair<String, CompilerDefinition> {
        val ownersText = row.getString(3)!!
        // Splitting an empty string would give one empty owner, so a top-level symbol is mapped to
        // an empty list instead.
        val owners = if (ownersText.isEmpty()) emptyList() else ownersText.split('\u001F')
        return row.getString(1) to CompilerDefinition(row.getString(2), owners, row.getString(4), row.getString(5), row.getInt(6))
    }

    private fun writeAll(
        transaction: JdbcTransaction,
        calls: CompilerCalls,
    ) {
        // Clearing this indexer's rows first, in the same transaction, makes a rerun replace its
        // facts rather than add to them.
        deleteRows(calls.indexer)
        CompilerRunsTable.insert {
            it[indexer] = calls.indexer
            it[tool] = calls.tool
            it[ranAt] = System.currentTimeMillis()
            // A fresh generation on every save changes the digest even when the recorded facts are
            // identical.
            it[generation] = UUID.randomUUID().toString()
            it[ambiguous] = calls.ambiguous
            it[unmatched] = calls.unmatched
            it[stale] = calls.stale
        }
        val hashCols =
            listOf(
                CompilerFilesTable.indexer,
                CompilerFilesTable.path,
                CompilerFilesTable.contentHash,
            )
        transaction.insertRows(CompilerFilesTable, hashCols, calls.hashes.entries) { entry ->
            arrayOf<Any?>(calls.indexer, entry.key, entry.value)
        }
        val callCols =
            listOf(
                CompilerCallsTable.indexer,
                CompilerCallsTable.callKey,
                CompilerCallsTable.targetId,
                CompilerCallsTable.targetPath,
            )
        // Only a Target verdict stores an id and path. Every other verdict is written as two nulls
        // and read back as External.
        transaction.insertRows(CompilerCallsTable, callCols, calls.verdicts.entries) { (key, verdict) ->
            arrayOf<Any?>(
                calls.indexer,
                key,
                (verdict as? CompilerVerdict.Target)?.id,
                (verdict as? CompilerVerdict.Target)?.path,
            )
        }
        // An owner name containing the separator could be keyed ambiguously;
        // such a definition is skipped, never poisoning the index.
        val ownerSeparator = '\u001F'
        val defCols =
            listOf(
                CompilerSymbolsTable.indexer,
                CompilerSymbolsTable.nameLower,
                CompilerSymbolsTable.name,
                CompilerSymbolsTable.owners,
                CompilerSymbolsTable.kind,
                CompilerSymbolsTable.path,
                CompilerSymbolsTable.line,
            )
        // Definitions whose owners contain the separator are dropped here, so readDefinition's
        // split always restores the stored owners.
        transaction.insertRows(
            CompilerSymbolsTable,
            defCols,
            calls.definitions.asSequence().filter { d -> d.owners.none { ownerSeparator in it } }.asIterable(),
        ) { def ->
            arrayOf<Any?>(
                calls.indexer,
                def.name.lowercase(),
                def.name,
                def.owners.joinToString(ownerSeparator.toString()),
                def.kind,
                def.path,
                def.line,
            )
        }
    }

    private fun deleteRows(indexer: String) {
        CompilerRunsTable.deleteWhere { CompilerRunsTable.indexer eq indexer }
        CompilerFilesTable.deleteWhere { CompilerFilesTable.indexer eq indexer }
        CompilerCallsTable.deleteWhere { CompilerCallsTable.indexer eq indexer }
        CompilerSymbolsTable.deleteWhere { CompilerSymbolsTable.indexer eq indexer }
    }

    /**
     * Persists one indexer run: everything recorded for that indexer is replaced in a
     * single write transaction, then the cached snapshot is rebuilt.
     */
    fun save(calls: CompilerCalls) {
        // This shares a lock with snapshot(), so a first read cannot install an older snapshot
        // over the one rebuilt here.
        synchronized(this) {
            SqliteDatabase.open(dbPath, CompilerSchema.tables).use { database ->
                database.write { transaction -> writeAll(transaction, calls) }
            }
            // Rebuilt eagerly, so a read right after the write finds it ready.
            cache = readSnapshot()
        }
    }

    /**
     * Deletes every row recorded for [indexer] and rebuilds the cached snapshot;
     * a no-op when the database does not exist.
     */
    fun remove(indexer: String) {
        synchronized(this) {
            // Returning here leaves the cached snapshot as it is.
            if (!Files.exists(dbPath)) return
            SqliteDatabase.open(dbPath, CompilerSchema.tables).use { database ->
                database.write { deleteRows(indexer) }
            }
            cache = readSnapshot()
        }
    }

    private fun readSnapshot(): Snapshot {
        // Without a database file the snapshot is empty and the digest is the empty string.
        if (!Files.exists(dbPath)) return emptySnapshot
        return SqliteDatabase.open(dbPath, CompilerSchema.tables).use { database ->
            database.read { loadSnapshot() }
        }
    }

    private fun loadSnapshot(): Snapshot {
        val runRows =
            CompilerRunsTable.selectAll()
                .map { row -> row[CompilerRunsTable.indexer] to row }
                .sortedBy { it.first }
        val hashesByIndexer = HashMap<String, MutableMap<String, String>>()
        val fileCounts = HashMap<String, Int>()
        for (row in CompilerFilesTable.selectAll()) {
            val indexer = row[CompilerFilesTable.indexer]
            hashesByIndexer.getOrPut(indexer) { HashMap() }[row[CompilerFilesTable.path]] = row[CompilerFilesTable.contentHash]
            fileCounts.merge(indexer, 1, Int::plus)
        }
        val verdictsByCallKey = HashMap<String, MutableList<Entry>>()
        val targetCounts = HashMap<String, Int>()
        val otherCounts = HashMap<String, Int>()
        CompilerCallsTable.selectAll()
            .map { row ->
                val indexer = row[CompilerCallsTable.indexer]
                val callKey = row[CompilerCallsTable.callKey]
                val targetId = row[CompilerCallsTable.targetId]
                val targetPath = row[CompilerCallsTable.targetPath]
                // A row counts as a Target only when both id and path are present.
                val verdict: CompilerVerdict =
                    if (targetId != null && targetPath != null) CompilerVerdict.Target(targetId, targetPath) else CompilerVerdict.External
                Triple(indexer, callKey, verdict)
            }.sortedBy { it.first } // first = indexer
            .forEach { (indexer, callKey, verdict) ->
                val counts = if (verdict is CompilerVerdict.Target) targetCounts else otherCounts
                counts.merge(indexer, 1, Int::plus)
                verdictsByCallKey.getOrPut(callKey) { ArrayList(1) }.add(Entry(indexer, verdict))
            }
        val runs =
            runRows.map { (indexer, row) ->
                CompilerRun(
                    indexer,
                    row[CompilerRunsTable.tool],
                    row[CompilerRunsTable.ranAt],
                    fileCounts[indexer] ?: 0,
                    targetCounts[indexer] ?: 0,
                    otherCounts[indexer] ?: 0,
                    row[CompilerRunsTable.ambiguous],
                    row[CompilerRunsTable.unmatched],
                    row[CompilerRunsTable.stale],
                )
            }
        // The epoch: each run's indexer and generation, in indexer order.
        val digest = runRows.joinToString(",") { (indexer, row) -> "$indexer:${row[CompilerRunsTable.generation]}" }
        return Snapshot(runs, digest, hashesByIndexer, verdictsByCallKey)
    }

    companion object {
        private val emptySnapshot = Snapshot(emptyList(), "", emptyMap(), emptyMap())
    }
}
