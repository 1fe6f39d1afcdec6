/*
 * Keeps the SQLite code index in step with parsed sources by deleting old rows, inserting files,
 * symbols, bodies, calls and type references, running the given migrators and relinking. Each
 * public method opens one database transaction and passes it, with this store, to a private
 * routine. A bulk load spans several calls: startLoad clears the tables, drops most secondary
 * indexes and saves their CREATE statements in the meta table. loadBatches then inserts sessions
 * without relinking, and reindexFiles relinks the whole project, replays the saved statements and
 * removes the load keys. applyChanges either rebuilds everything in the same way or, for a small
 * change, relinks only the affected files, and every path that raises the SQLite page cache
 * restores it in a finally block.
 */
package app.indexer

import com.altatix.client.Json
import com.altatix.codeindexer.model.Declaration
import com.altatix.codeindexer.model.FileRow
import com.altatix.codeindexer.model.IndexChanges
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sqlite.SqliteDatabase
import app.indexer.SymbolQuerySupport.setCacheSize
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteAll
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.upsert
import tools.jackson.core.type.TypeReference
import java.util.Locale

/** SQLite persistence for indexed files and their symbols, bodies, calls and type references. */
class IndexStore(private val database: SqliteDatabase, private val linker: SymbolLinker) {

    /**
     * Runs applyIndexChangesInTx inside database.transaction; the returned VersionedMigration has
     * a null step whenever the whole project was relinked.
     */
    fun applyChanges(
        changes: IndexChanges,
        migrators: List<Migrator>,
        onProgress: (String) -> Unit
    ): VersionedMigration =
        database.transaction { applyIndexChangesInTx(changes, this@IndexStore, onProgress, migrators, this) }

    /**
     * Starts a bulk load by clearing all row data except the meta table and dropping the indexes
     * of tables outside keptIndexTables. The scan id, a loaded count of 0 and the dropped index
     * statements are then recorded as meta keys.
     */
    fun startLoad(scanId: String, meta: Map<String, String>) {
        database.transaction { writeLoadMeta(this@IndexStore, meta, scanId, this) }
    }

    /**
     * Inserts pre-parsed batches. Migrations run per batch against a lookup scoped to that batch's
     * paths. No relinking happens here; the loaded count is recorded and the elapsed milliseconds
     * of the inserts and of [onDone] are returned.
     */
    fun loadBatches(sessions: List<IndexSession>, loaded: Int, onDone: () -> Unit): ByteRange =
        database.transaction { runBatches(sessions, onDone, this@IndexStore, loaded, this) }

    /** Removes the given files, runs migrations and relinks the whole project. */
    fun reindexFiles(
        paths: Collection<String>,
        migrators: List<Migrator>,
        meta: Map<String, String>,
        onProgress: (String) -> Unit
    ): Int = database.transaction { reindexFilesInTx(paths, this@IndexStore, migrators, onProgress, meta, this) }

    /** Updates the stored metadata of the given file rows. */
    fun saveFileRows(rows: List<FileRow>) {
        // An empty list opens no transaction.
        if (rows.isEmpty()) return
        database.transaction {
            updateFileRows(this, rows)
        }
    }

    /**
     * Returns an empty list at once when LOAD_INDEXES_KEY has no row.
     */
    private fun readLoadIndexes(tx: JdbcTransaction): List<String> {
        val encoded =
            MetaTable
                .select(MetaTable.valueColumn)
                .where { MetaTable.keyColumn eq LOAD_INDEXES_KEY }
                .firstOrNull()
                ?.get(MetaTable.valueColumn)
                ?: return emptyList()

        // A value that fails to parse also yields an empty list, so a corrupt entry means no index
        // statements are replayed from it.
        return runCatching { Json.mapper.readValue(encoded, listStringType) }.getOrDefault(emptyList())
    }

    private fun writeLoadMeta(
        store: IndexStore,
        meta: Map<String, String>,
        scanId: String,
        tx: JdbcTransaction
    ) {
        // Read before MetaTable.deleteAll below, which would otherwise wipe statements still saved
        // by an earlier load whose keys were never removed.
        val saved = store.readLoadIndexes(tx)
        // Indexes on keptIndexTables are kept, so those tables stay indexed while loading.
        val created = store.clearAndCollectIndexes(tx, keptIndexTables)
        // Indexes dropped by an earlier load are gone from sqlite_master, so only the saved list
        // keeps them; distinct lets each index be recreated once.
        val indexes = (saved + created).distinct()
        try {
            // Every meta key is removed. Because the load keys are added last in the map sum, they
            // overwrite any same-named key in meta.
            MetaTable.deleteAll()
            (meta + mapOf(
                LOADING_KEY to scanId,
                LOADED_KEY to "0",
                LOAD_INDEXES_KEY to Json.write(indexes)
            )).forEach { (key, value) ->
                MetaTable.upsert {
                    it[MetaTable.keyColumn] = key
                    it[MetaTable.valueColumn] = value
                }
            }
        } finally {
            tx.setCacheSize()
        }
    }

    /**
     * Sessions are handled in order. Each one deletes its files' old detail rows and runs its
     * migrators before inserting, so the migrators see both the retired ids and the newly assigned
     * ones.
     */
    private fun runBatches(
        sessions: List<IndexSession>,
        onDone: () -> Unit,
        store: IndexStore,
        loaded: Int,
        tx: JdbcTransaction
    ): ByteRange {
        val start = System.nanoTime()
        for (session in sessions) {
            // Only paths parsed in this session resolve to an id through the lookup; any other
            // path in session.paths resolves to null.
            val parsedPaths = session.parsed.mapTo(HashSet()) { it.first.path }
            // Ids already stored for the session's paths become retiredIds.
            val ids = FileIdMap(tx, session.paths)
            val retiredIds = ids.loadedIds.values.toList()
            // Only detail rows are deleted; the files rows stay until insertFileData overwrites
            // them with INSERT OR REPLACE.
            store.deleteByFileIds(tx, retiredIds)
            // Assigning ids before the migrators run lets the lookup lambda return an id for every
            // parsed path.
            for ((row, _) in session.parsed) ids.getOrAssignId(row.path)
            session.migrators.forEach {
                it.migrate(
                    tx,
                    LookupTable(session.paths, retiredIds) { path -> if (path in parsedPaths) ids.findId(path) else null }
                )
            }
            store.insertFileData(tx, ids, session.parsed, session.skipped, session.reusedBodies)
            store.updateFileRows(tx, session.touched)
        }
        // Written once after all sessions, so the key holds the caller's loaded count rather than
        // anything counted here.
        MetaTable.upsert {
            it[MetaTable.keyColumn] = LOADED_KEY
            it[MetaTable.valueColumn] = loaded.toString()
        }
        val inserted = System.nanoTime()
        onDone()
        // Both values are whole milliseconds, truncated, so 2_499_999_999 ns gives 2499; the first
        // covers the inserts, the second only onDone.
        return ByteRange((inserted - start) / 1_000_000, (System.nanoTime() - inserted) / 1_000_000)
    }

    /**
     * Clears the row data of every table except the meta table, drops the secondary indexes
     * (except those on [skippedTables]) and returns their CREATE statements.
     */
    private fun clearAndCollectIndexes(
        tx: JdbcTransaction,
        skippedTables: Set<String> = emptySet()
    ): List<String> {
        // In SQLite a negative cache_size is a size in KiB, so this requests 128 MiB of page
        // cache; callers must restore it with setCacheSize afterwards.
        tx.jdbcConnection().createStatement().use { statement ->
            statement.execute("PRAGMA cache_size = -131072")
        }
        // Lists every user table except the meta table; names starting with sqlite_ belong to
        // SQLite's internal tables.
        val tables =
            tx.jdbcConnection().query(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name <> ? AND name NOT LIKE 'sqlite_%'",
                MetaTable.tableName
            ) { set -> set.getString(1) }
        // Indexes with null sql are created by SQLite itself for PRIMARY KEY or UNIQUE constraints
        // and cannot be dropped. Those are left out, as are indexes on the meta table or on
        // skippedTables.
        val indexes =
            tx.jdbcConnection().query(
                "SELECT name, sql, tbl_name FROM sqlite_master WHERE type = 'index' AND sql IS NOT NULL AND tbl_name <> ?",
                MetaTable.tableName
            ) { set -> Triple(set.getString(1), set.getString(2), set.getString(3)) }.filterNot { (_, _, table) -> table in skippedTables }.map { (name, sql, _) -> name to sql }

        // Clear every other table first and the files table last.
        val childTables = tables.filter { it != FilesTable.tableName }
        for (table in childTables + tables.filter { it == FilesTable.tableName }) tx.exec("DELETE FROM \"$table\"")
        // Indexes are dropped after the deletes so that the later bulk inserts do not maintain
        // them; their SQL is returned so callers can replay it.
        for ((name, _) in indexes) tx.exec("DROP INDEX \"$name\"")
        return indexes.map { (_, sql) -> sql }
    }

    /**
     * Removes the given files and completes a load: relinks the entire project, replays the index
     * statements saved by startLoad, clears the load keys and returns the unresolved call count.
     */
    private fun reindexFilesInTx(
        paths: Collection<String>,
        store: IndexStore,
        migrators: List<Migrator>,
        onProgress: (String) -> Unit,
        meta: Map<String, String>,
        tx: JdbcTransaction
    ): Int {
        // Raised because a whole-project relink follows; the finally block restores it.
        tx.jdbcConnection().createStatement().use { statement ->
            statement.execute("PRAGMA cache_size = -131072")
        }
        try {
            // Paths that have no stored row yield no id.
            val ids = FileIdMap(tx, paths).loadedIds.values.toList()
            store.deleteByFileIds(tx, ids)
            // Detail rows are deleted by file id first, then the files rows themselves by path.
            store.deleteByPaths(tx, paths)

            // For an empty path list no migrator runs. Otherwise the lookup maps every path to
            // null because nothing replaces the removed files.
            if (paths.isNotEmpty()) {
                migrators.forEach {
                    it.migrate(
                        tx,
                        LookupTable(paths, ids) { null }
                    )
                }
            }
            // The whole project is relinked however few paths were removed; the pair holds the
            // unresolved calls and the unresolved type references.
            val (unresolved, typeRefs) = store.linker.relinkProject(tx, onProgress)
            // Replayed before the key holding the statements is deleted just below.
            for (sql in store.readLoadIndexes(tx)) tx.exec(sql)
            onProgress("indexes")
            MetaTable.deleteWhere { MetaTable.keyColumn inList listOf(LOADING_KEY, LOADED_KEY, LOAD_INDEXES_KEY) }
            // Pairs named unresolved_calls or unresolved_type_refs in meta are overwritten by the
            // fresh counts, because those pairs are appended last.
            for ((key, value) in meta + ("unresolved_calls" to unresolved.toString()) + ("unresolved_type_refs" to typeRefs.toString())) MetaTable.upsert {
                it[MetaTable.keyColumn] = key
                it[MetaTable.valueColumn] = value
            }
            return unresolved
        } finally {
            tx.setCacheSize()
        }
    }

    /**
     * Applies one set of index changes in one transaction. The whole project is relinked when
     * everything changed or the change is large; otherwise only the affected files are relinked.
     */
    private fun applyIndexChangesInTx(
        changes: IndexChanges,
        store: IndexStore,
        onProgress: (String) -> Unit,
        migrators: List<Migrator>,
        tx: JdbcTransaction
    ): VersionedMigration {
        val paths = changes.parsed.map { (row, _) -> row.path }
        val parsedPaths = paths.toHashSet()
        // Holds every path whose old data is replaced or dropped. For example, parsed a.kt,
        // skipped b.bin and removed c.kt give [a.kt, b.bin, c.kt].
        val removed = paths + changes.skipped.map { it.path } + changes.removed
        // For an everything change all tables are cleared below, so no old ids or declarations are
        // loaded.
        val oldIds = if (changes.everything) null else FileIdMap(tx, removed)
        // Declarations of the files about to be replaced.
        val oldDeclarations =
            if (oldIds != null) {
                store.linker.loadDeclarationsByFile(tx, oldIds.loadedIds.values)
            } else {
                emptyList()
            }
        val oldSignatures =
            if (changes.everything) {
                emptyMap()
            } else {
                // A signature is the language family and the package joined by a bar, so family F
                // and package p give "F|p". A row with a non-null skipped column maps to null, and
                // a path with no files row has no entry, which also reads as null.
                removed.chunked(PATH_CHUNK)
                    .flatMap { chunk ->
                        tx.jdbcConnection().query(
                            "SELECT path, language, package, skipped FROM files WHERE path IN (${SymbolQuerySupport.placeholders(chunk)})",
                            *chunk.toTypedArray()
                        ) { set ->
                            set.getString(1) to
                                if (set.getString(4) == null) {
                                    SymbolKinds.toLanguageFamily(set.getString(2)) + "|" + set.getString(3)
                                } else {
                                    null
                                }
                        }
                    }.toMap()
            }
        // A rebuild first reads statements left by an unfinished load. clearAndCollectIndexes then
        // drops every secondary index, since no tables are skipped here.
        val tableIndexes = if (changes.everything) store.readLoadIndexes(tx) else emptyList()
        val truncateIndexes = if (changes.everything) store.clearAndCollectIndexes(tx) else emptyList()
        val deletedIndexes = (tableIndexes + truncateIndexes).distinct()

        try {
            // After a full clear the id map starts with no loaded paths; oldIds is non-null here
            // because it is null only for an everything change.
            val ids = if (changes.everything) FileIdMap(tx, emptyList()) else oldIds!!
            val retiredIds = ids.loadedIds.values.toList()
            store.deleteByFileIds(tx, retiredIds)
            // Only deleted paths lose their files rows here; reparsed and skipped paths are
            // overwritten by INSERT OR REPLACE in insertFileData.
            store.deleteByPaths(tx, changes.removed)
            onProgress("delete")

            for ((row, _) in changes.parsed) ids.getOrAssignId(row.path)
            // Migrators see every replaced path and the retired ids. Only reparsed paths map to
            // their new id, while skipped and removed paths map to null.
            migrators.forEach {
                it.migrate(
                    tx,
                    LookupTable(removed, retiredIds) { path -> if (path in parsedPaths) ids.findId(path) else null }
                )
            }

            onProgress("extensions")
            store.insertFileData(tx, ids, changes.parsed, changes.skipped)
            // Skipped for an everything change: files was just emptied, so this UPDATE would match
            // no rows.
            if (!changes.everything) store.updateFileRows(tx, changes.touched)
            val parsed = changes.parsed.map { (_, source) -> source }

            onProgress("insert")
            // Declarations of the reparsed files.
            val newDeclarations =
                if (changes.everything) {
                    emptyList()
                } else {
                    parsed.flatMap { source ->
                        source.symbols.map { symbol ->
                            Declaration(
                                id = symbol.id,
                                name = symbol.name,
                                owner = symbol.owner,
                                path = symbol.path,
                                callable = symbol.callable,
                                family = SymbolKinds.toLanguageFamily(symbol.language),
                                kind = symbol.kind
                            )
                        }
                    }
                }
            val newSignatures =
                if (changes.everything) {
                    emptyMap()
                } else {
                    // Only reparsed paths get a new signature; skipped and removed paths are
                    // absent and therefore compare as null.
                    changes.parsed.associate { (row, _) ->
                        row.path to SymbolKinds.toLanguageFamily(row.language) + "|" + row.pkg
                    }
                }
            // False as soon as any path changes family, package or skipped state. For example, a
            // file moved from package a to package b fails the check, as does a removed file that
            // had a non-null signature.
            val unchanged = !changes.everything && removed.all { oldSignatures[it] == newSignatures[it] }
            // With 100 rows in files, 25 changed paths give 100 > 100, which is false, so
            // relinking stays incremental; 26 give 104 and force a full relink. The count includes
            // this change's deletes and inserts.
            val fullRelink =
                changes.everything ||
                        removed.size * FULL_RELINK_RATIO >
                        tx.jdbcConnection().query("SELECT count(*) FROM files") { set -> set.getInt(1) }.single()
            // Stays null on a full relink, so callers receive a step only for incremental updates.
            var step: MigrationStep? = null
            val (unresolvedCalls, unresolvedTypeRefs) =
                if (fullRelink) {
                    store.linker.relinkProject(
                        tx,
                        onProgress
                    )
                } else {
                    // Only reparsed paths are looked up, and mapNotNull drops any that have no id.
                    val reparsedFileIds =
                        paths
                            .mapNotNull(ids::findId)
                    val oldCallableIds =
                        oldDeclarations
                            .filter { it.callable }
                            .map(Declaration::id)
                    val newCallIds =
                        newDeclarations
                            .filter { it.callable }
                            .map(Declaration::id)
                            .toHashSet()
                    // Callable ids that existed before but are missing from the reparsed symbols;
                    // old [1, 2, 3] and new {2, 3, 4} give [1].
                    val removedCallIds = oldCallableIds.filter { it !in newCallIds }
                    // The linker gets the names that changed between old and new callable
                    // declarations, the reparsed file ids, every old callable id and the removed
                    // ones. Its result supplies the calls, the callers and the unresolved count.
                    val relinked =
                        store.linker
                            .relinkFiles(
                                tx,
                                store.linker
                                    .changedNames(
                                        oldDeclarations,
                                        newDeclarations,
                                        true
                                    ),
                                reparsedFileIds,
                                oldCallableIds,
                                removedCallIds
                            )
                    onProgress("relink calls")

                    // When no signature changed, relinkTypesIn is narrowed to the changed
                    // non-callable names and the reparsed file ids; otherwise relinkTypes runs
                    // with only the transaction.
                    val typeRefs = if (unchanged) {
                        store.linker.relinkTypesIn(
                            tx,
                            store.linker.changedNames(oldDeclarations, newDeclarations, false),
                            reparsedFileIds
                        )
                    } else {
                        store.linker.relinkTypes(tx)
                    }
                    onProgress("relink types")
                    // Flow nodes are built only for callable symbols of the reparsed sources.
                    val flows =
                        parsed.flatMap { source ->
                            source.symbols.filter { it.callable }.map { symbol ->
                                SymbolKinds.createFlowNode(
                                    symbol.id,
                                    symbol.path,
                                    symbol.name,
                                    symbol.owner,
                                    symbol.language,
                                    symbol.startLine,
                                    symbol.endLine
                                )
                            }
                        }
                    step = MigrationStep(removed.toSet(), flows, relinked.calls, relinked.callers)
                    relinked.unresolved to typeRefs
                }

            // Non-empty only for an everything change, so incremental updates never recreate
            // indexes.
            for (sql in deletedIndexes) tx.exec(sql)
            if (deletedIndexes.isNotEmpty()) onProgress("indexes")
            // Only a rebuild clears the load keys; an incremental change leaves them as they are.
            if (changes.everything)
                MetaTable.deleteWhere {
                    MetaTable.keyColumn inList
                            listOf(LOADING_KEY, LOADED_KEY, LOAD_INDEXES_KEY)
                }
            (changes.meta + ("unresolved_calls" to unresolvedCalls.toString()) +
                    ("unresolved_type_refs" to unresolvedTypeRefs.toString())).forEach { (key, value) ->
                MetaTable.upsert {
                    it[MetaTable.keyColumn] = key
                    it[MetaTable.valueColumn] = value
                }
            }
            return VersionedMigration(unresolvedCalls, step)
        } finally {
            if (changes.everything) tx.setCacheSize()
        }
    }

    /**
     * Updates rows matched by path in one JDBC batch. A path with no files row changes nothing,
     * and the id and the unresolved counters are left untouched.
     */
    private fun updateFileRows(tx: JdbcTransaction, rows: List<FileRow>) {
        if (rows.isEmpty()) return
        tx.jdbcConnection().prepareStatement(
            "UPDATE files SET language = ?, size = ?, mtime = ?, hash = ?, lines = ?, skipped = ?, has_error = ?, package = ? WHERE path = ?"
        ).use { statement ->
            rows.forEach {
                statement.setString(1, it.language)
                statement.setLong(2, it.size)
                statement.setLong(3, it.mtime)
                statement.setString(4, it.hash)
                statement.setInt(5, it.lines)
                statement.setString(6, it.skipped)
                statement.setInt(7, if (it.hasError) 1 else 0)
                statement.setString(8, it.pkg)
                statement.setString(9, it.path)
                statement.addBatch()
            }
            statement.executeBatch()
        }
    }

    /** Removes the detail rows of the given file ids. */
    private fun deleteByFileIds(tx: JdbcTransaction, fileIds: Collection<Int>) {
        // At most 500 integer ids are joined into each statement's SQL text. An empty collection
        // issues no statements, and the files rows themselves are not deleted here.
        fileIds.chunked(ID_CHUNK).forEach { chunk ->
            val list = chunk.joinToString(",")
            listOf(
                SymbolTable,
                TypeRefsTable,
                SymbolBodiesTable,
                SymbolsTable
            ).forEach { table ->
                tx.jdbcConnection().update("DELETE FROM \"${table.tableName}\" WHERE file_id IN ($list)")
            }
        }
    }

    /** Deletes file rows by path. */
    private fun deleteByPaths(tx: JdbcTransaction, paths: Collection<String>) {
        // Paths are bound as parameters, at most 500 per statement.
        paths.chunked(PATH_CHUNK).forEach { chunk ->
            tx.jdbcConnection().update(
                "DELETE FROM files WHERE path IN (${SymbolQuerySupport.placeholders(chunk)})",
                *chunk.toTypedArray()
            )
        }
    }

    /** Writes the file rows and the symbols, bodies, calls and type references of the parsed files. */
    private fun insertFileData(
        tx: JdbcTransaction,
        ids: FileIdMap,
        batches: List<Pair<FileRow, ParsedSource>>,
        skipped: List<FileRow>,
        reusedBodies: Map<ParsedSource, List<SymbolBody>> = emptyMap()
    ) {
        // INSERT OR REPLACE overwrites any conflicting row and resets both unresolved counters to
        // 0. Parsed rows are written first, then skipped rows, which get ids but no symbols.
        tx.jdbcConnection().prepareStatement(
            "INSERT OR REPLACE INTO files (id, path, language, size, mtime, hash, lines, skipped, has_error, package, unresolved_calls, unresolved_types) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0)"
        ).use { statement ->
            (batches.map { it.first } + skipped).forEach {
                statement.setInt(1, ids.getOrAssignId(it.path))
                statement.setString(2, it.path)
                statement.setString(3, it.language)
                statement.setLong(4, it.size)
                statement.setLong(5, it.mtime)
                statement.setString(6, it.hash)
                statement.setInt(7, it.lines)
                statement.setString(8, it.skipped)
                statement.setInt(9, if (it.hasError) 1 else 0)
                statement.setString(10, it.pkg)
                statement.addBatch()
            }
            statement.executeBatch()
        }
        val symbolRows =
            batches.flatMap { (row, source) ->
                val fileId = ids.getOrAssignId(row.path)
                source.symbols.map { fileId to it }
            }
        // The name is stored twice, the second copy lowercased with Locale.ROOT so the result does
        // not depend on the default locale.
        tx.insertRows(SymbolsTable, SymbolQuerySupport.symbolColumns, symbolRows) { (fileId, symbol) ->
            arrayOf(
                symbol.id,
                fileId,
                symbol.name,
                symbol.name.lowercase(Locale.ROOT),
                symbol.owner,
                symbol.kind,
                symbol.callable,
                symbol.language,
                symbol.startLine,
                symbol.endLine,
                symbol.signature
            )
        }
        // Precomputed bodies are reused only when they line up with the file's symbols.
        val bodies =
            batches.flatMap { (_, source) ->
                reusedBodies[source]?.takeIf { it.size == source.symbols.size }
                    ?: source.symbols.map { SymbolBody.fromSymbol(it) }
            }
        // bodies and symbolRows line up by index because both flatten batches in the same order
        // and each file contributes exactly symbols.size entries. That is why a reused list of
        // another length is discarded above.
        tx.insertRows(SymbolBodiesTable, SymbolQuerySupport.bodyColumns, symbolRows.indices.toList()) { index ->
            val (fileId, symbol) = symbolRows[index]
            val body = bodies[index]
            arrayOf(
                symbol.id,
                fileId,
                symbol.snippet,
                body.parameters,
                body.blocks
            )
        }

        // Call rows go into SymbolTable, each with its caller id and the id of the file it came
        // from.
        tx.insertRows(SymbolTable, SymbolQuerySupport.callColumns, batches.flatMap { (row, source) -> val fileId = ids.getOrAssignId(row.path); source.calls.map { fileId to it } }) { (fileId, call) ->
            arrayOf(
                call.callerId,
                fileId,
                call.name,
                call.receiver,
                call.receiverType,
                call.arguments,
                call.line,
                call.constructs,
                call.family
            )
        }

        // Each type reference is stored with the id of the file it came from.
        tx.insertRows(TypeRefsTable, SymbolQuerySupport.typeRefColumns, batches.flatMap { (row, source) ->
            val fileId = ids.getOrAssignId(row.path)
            source.typeRefs.map { fileId to it }
        }) { (fileId, ref) ->
            arrayOf(
                fileId,
                ref.name,
                ref.line,
                ref.kind,
                ref.qualifier,
                ref.alias,
                ref.family
            )
        }
    }

    companion object {
        /** Tables whose indexes are kept when a load starts. */
        private val keptIndexTables =
            setOf(
                FilesTable.tableName,
                SymbolsTable.tableName,
                SymbolBodiesTable.tableName
            )

        /** Type of the persisted list of index statements. */
        private val listStringType = object : TypeReference<List<String>>() {}

        /** The whole project is relinked once the changed paths exceed a quarter of all files. */
        private const val FULL_RELINK_RATIO = 4

        /**
         * Number of file ids joined into one DELETE statement.
         */
        private const val ID_CHUNK = 500

        /**
         * Number of path parameters bound in one statement.
         */
        private const val PATH_CHUNK = 500

        /**
         * Holds the scan id from startLoad until reindexFiles or a rebuild removes it.
         */
        private const val LOADING_KEY = "loading"

        /**
         * Set to "0" by startLoad and overwritten with the caller's count by loadBatches.
         */
        private const val LOADED_KEY = "loaded"

        /**
         * JSON list of CREATE INDEX statements that are replayed once relinking finishes.
         */
        private const val LOAD_INDEXES_KEY = "load_indexes"
    }
}
