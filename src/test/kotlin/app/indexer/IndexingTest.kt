/*
 * These tests index a sample tree, then check what the run leaves in the store, in the search
 * backend and in the outcome it returns. They cover a first load, incremental re-indexing,
 * selected paths, a full re-scan, resuming an interrupted load, extension tables, and how staged
 * search writes are committed or released. Every check follows the same order: write files, index,
 * then read the store, the backend or metadata. Search writes staged by an incremental run reach
 * the backend's current scan only after commitIfDirty. Each test closes its fixture through use,
 * except the resume test, whose first run is meant to throw.
 */
package app.indexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedChunk
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

class IndexingTest {
    /**
     * The sample text of Service.kt, kept so a test can append a function to it and make that file
     * the only one that changed.
     */
    private val service = IndexFixture.SAMPLE.getValue("src/app/Service.kt")

    @Test
    fun `a first index stores every file, links and chunks, and reports the outcome`() = IndexFixture().use { f ->
        f.writeSample()
        val outcome = f.index()

        // The store counts 11 files, but the run indexed 10 and skipped 1: web/App.vue is recorded
        // without being indexed, because the outcome reports no grammar for vue.
        assertEquals(11, f.store.countFiles())
        assertEquals(10, outcome.stats.files)
        assertEquals(1, outcome.stats.skipped)
        assertFalse(f.store.isFileIndexed("web/App.vue"))
        assertEquals(mapOf("vue" to "no grammar for vue"), outcome.unavailable)
        assertTrue(f.store.getSymbolsInFile("go/main.go").any { it.name == "Start" && it.owner == "Server" })
        // Every chunk the outcome counted must exist as a document in the backend once the first
        // run has finished.
        assertEquals(outcome.stats.chunks, f.backend.countDocuments())
        assertNotNull(f.backend.findFirstInPath("py/app.py"))
        assertNotNull(f.callEdge("src/app/Service.kt", "run", "src/app/Repo.kt", "save"))
        assertTrue(f.store.getTypeLinks().any { it.fromFilePath == "web/main.ts" && it.toFilePath == "web/util.ts" })
        // A first load moves the backend straight to the new scan, so the outcome, the backend and
        // the scan_id metadata all carry the same id.
        assertEquals(outcome.scanId, f.backend.getCurrentScanId())
        assertEquals(outcome.scanId, f.store.getMetadataValue("scan_id"))
        assertEquals(f.store.getMetadataValue("unresolved_calls"), outcome.unresolved.toString())
        // The interrupted-load test shows that "loading" is set while a load is unfinished, so
        // after a complete run it must be gone.
        assertNull(f.store.getMetadataValue("loading"))
        assertTrue(outcome.phases.keys.containsAll(listOf("list", "relink calls", "relink types", "commit")))
        // These are the stage names the run passed to its reporter, in the order it reported them.
        assertTrue(f.stages.containsAll(listOf("Listing files", "Fetching grammars", "Parsing", "Linking")))
    }

    @Test
    fun `a re-index reads only changed files, carries the graph delta and stages the search writes`() = IndexFixture().use { f ->
        f.writeSample()
        val first = f.index()
        // Appending extra(), which calls helper(), changes only Service.kt, so one file is
        // persisted and the graph delta names just that path.
        f.write("src/app/Service.kt", "$service\nfun extra() {\n    helper()\n}")
        val edited = f.index()

        assertEquals(1, edited.stats.persisted)
        assertEquals(setOf("src/app/Service.kt"), edited.graph!!.paths)
        assertTrue(edited.graph!!.calls.any { it.fromId == f.id("src/app/Service.kt", "extra") })
        // The search writes of an incremental run are staged, not committed: the backend keeps the
        // first scan id until commitIfDirty returns true.
        assertTrue(edited.searchPending)
        assertEquals(first.scanId, f.backend.getCurrentScanId())
        assertTrue(runBlocking { f.backend.commitIfDirty() })
        assertEquals(edited.scanId, f.backend.getCurrentScanId())

        // The id is taken before py/app.py is deleted, so the test can later check that no edge
        // still starts from it.
        val openAccount = f.id("py/app.py", "open_account")
        f.delete("py/app.py")
        f.write("py/extra.py", "def added():\n    return 1")
        val changed = f.index()
        // Only py/extra.py is parsed, so persisted is 1; removing py/app.py does not count as
        // persisting a file.
        assertEquals(1, changed.stats.persisted)
        assertFalse(f.store.isFileIndexed("py/app.py"))
        // The deleted path is already missing from the backend here, before the commit on the next
        // line.
        assertNull(f.backend.findFirstInPath("py/app.py"))
        assertTrue(f.store.isFileIndexed("py/extra.py"))
        assertTrue(f.edges().none { it.fromId == openAccount })
        runBlocking { f.backend.commitIfDirty() }

        // With nothing changed on disk, the run reports changed as false, persists nothing and
        // keeps the previous scan id.
        val still = f.index()
        assertFalse(still.changed)
        assertEquals(0, still.stats.persisted)
        assertEquals(changed.scanId, still.scanId)
    }

    @Test
    fun `selected paths are the only ones planned, and a deleted one leaves the index`() = IndexFixture().use { f ->
        f.writeSample()
        f.index()
        // Repo.kt's stored hash is recorded before the file is edited, because the edit must not
        // reach the index.
        val repoHash = f.store.getFilesByPaths(listOf("src/app/Repo.kt")).getValue("src/app/Repo.kt").hash
        f.write("web/util.ts", "export function format(x: number): string {\n  return String(x + 1);\n}")
        f.write("src/app/Repo.kt", "package app\n\nclass Repo")
        f.delete("py/app.py")

        // One selected path is relative and the other is absolute, resolved against the fixture
        // root; both forms are accepted. Repo.kt is edited but not selected.
        val outcome = f.index(selected = listOf("web/util.ts", f.root.resolve("py/app.py").toString()))

        // Only web/util.ts is parsed; the deleted py/app.py is dropped without counting as
        // persisted, and Repo.kt keeps its old hash.
        assertEquals(1, outcome.stats.persisted)
        assertEquals(listOf("format"), f.store.getSymbolsInFile("web/util.ts").map { it.name })
        assertFalse(f.store.isFileIndexed("py/app.py"))
        assertEquals(repoHash, f.store.getFilesByPaths(listOf("src/app/Repo.kt")).getValue("src/app/Repo.kt").hash)
    }

    @Test
    fun `a full re-scan reparses everything under a new scan`() = IndexFixture().use { f ->
        f.writeSample()
        val first = f.index()
        // A full scan parses all 10 indexable files again and moves the backend to a fresh scan id
        // at once, with no commitIfDirty. Since the content is unchanged, chunk and link counts
        // match the first run.
        val again = f.index(fullScan = true)

        assertEquals(10, again.stats.persisted)
        assertNotEquals(first.scanId, again.scanId)
        assertEquals(again.scanId, f.backend.getCurrentScanId())
        assertEquals(first.stats.chunks, again.stats.chunks)
        assertEquals(first.stats.links, again.stats.links)
    }

    @Test
    fun `an interrupted first load resumes where it stopped`() {
        // Slices of one file make the load checkpoint after each file, so the cancel can land
        // after exactly three loaded files.
        val f = IndexFixture(sliceSize = 1, aheadCount = 1)
        f.writeSample()
        assertFailsWith<CancellationException> {
            // The reporter throws a CancellationException when Parsing reports 3 files done, which
            // stops the load part-way.
            f.index(reporter = Reporter { stage, done, _ -> if (stage == "Parsing" && done == 3) throw CancellationException("stop") })
        }
        // The unfinished load leaves its scan id under "loading" and a count of 3 under "loaded";
        // the backend records the same point as "<scanId>/3".
        val scanId = f.store.getMetadataValue("loading")!!
        assertEquals("3", f.store.getMetadataValue("loaded"))
        assertEquals("$scanId/3", f.backend.readScanId())

        // The second run resumes under the same scan id. Of the 11 files, 3 were loaded before the
        // stop, so the remaining 8 are either persisted or skipped.
        val outcome = f.index()
        assertEquals(scanId, outcome.scanId)
        assertEquals(8, outcome.stats.persisted + outcome.stats.skipped)
        assertEquals(11, f.store.countFiles())
        assertNull(f.store.getMetadataValue("loading"))
        // The cross-file call edge shows that linking covers the files loaded in both runs.
        assertNotNull(f.callEdge("src/app/Service.kt", "run", "src/app/Repo.kt", "save"))
        // This test does not use the fixture through use, because the first run is expected to
        // throw, so it closes the fixture by hand.
        f.close()
    }

    /** An extension that keeps the TODO lines of each file in a table of its own. */
    private object TodosTable : Table("todos") {
        val fileId = integer("file_id")
        val text = text("text")
    }

    /**
     * An extension with one table and schema version 2, whose migrator collects text while files
     * are parsed and writes it during migrate.
     */
    private class TodoProvider : SchemaDefinition {
        override fun getTables(): List<Table> = listOf(TodosTable)
        override fun getVersion(): Int = 2
        override fun migrator(): Migrator = object : Migrator {
            // The map is keyed by path, so a file read again replaces its old lines. Entries are
            // never removed, so migrate sees every path read since this migrator was created.
            private val todos = ConcurrentHashMap<String, List<String>>()

            override fun analyzeProject(path: String, language: Language, analysisContext: AnalysisContext) {
                todos[path] = analysisContext.text.lines().filter { "TODO" in it }.map { it.trim() }
            }

            override fun migrate(tx: JdbcTransaction, lookupTable: LookupTable) {
                // Rows for every id in the lookup table are deleted first, so a file that is
                // re-read or removed loses its old lines before new ones are inserted.
                lookupTable.ids.forEach { id -> TodosTable.deleteWhere { fileId eq id } }
                for ((path, lines) in todos) {
                    // A path that resolve maps to null is skipped, so lines kept for a file no
                    // longer in the lookup table are not written back.
                    val id = lookupTable.resolve(path) ?: continue
                    lines.forEach { line -> TodosTable.insert { it[fileId] = id; it[text] = line } }
                }
            }
        }
    }

    @Test
    fun `an extension adds its table and migrates what it read of each parsed file`() = IndexFixture(listOf(TodoProvider())).use { f ->
        val todos = { f.database.read { TodosTable.selectAll().map { it[TodosTable.text] }.sorted() } }
        f.write("src/a/One.kt", "package a\n\n// TODO one\nfun one() {}")
        f.write("src/a/Two.kt", "package a\n\n// TODO two\nfun two() {}")
        f.index()
        assertEquals(6002, f.database.read { jdbcConnection().query("PRAGMA user_version") { it.getInt(1) }.single() })
        assertEquals(listOf("// TODO one", "// TODO two"), todos())

        f.write("src/a/One.kt", "package a\n\n// TODO first\nfun one() {}")
        f.delete("src/a/Two.kt")
        f.index()
        assertEquals(listOf("// TODO first"), todos())
    }

    @Test
    fun `paths named during a load move to the front of the next slices`() {
        val tracker = ChangeTracker()
        // analyzeProject appends to this list, so it is synchronized.
        val order = Collections.synchronizedList(ArrayList<String>())
        val provider = object : SchemaDefinition {
            override fun getTables(): List<Table> = emptyList()
            override fun getVersion(): Int = 1
            override fun migrator(): Migrator = object : Migrator {
                override fun migrate(tx: JdbcTransaction, lookupTable: LookupTable) {}
                override fun analyzeProject(path: String, language: Language, analysisContext: AnalysisContext) {
                    // Only on the first parsed file does the extension name web/util.ts as
                    // pending, in the middle of the load.
                    if (order.isEmpty()) tracker.addPendingPath("web/util.ts")
                    order += path
                }
            }
        }
        IndexFixture(listOf(provider), sliceSize = 1, aheadCount = 1, tracker = tracker).use { f ->
            f.writeSample()
            f.index()
            // With slices of one file, the path named during the load is parsed right after
            // go/main.go, ahead of the rest of the tree.
            assertEquals(listOf("go/main.go", "web/util.ts"), order.take(2))
        }
    }

    @Test
    fun `staged search writes wait for a commit, a release drops them and the store compacts`() = IndexFixture().use { f ->
        f.writeSample()
        val first = f.index()
        f.write("web/main.ts", "function main() {}")
        // Editing web/main.ts leaves staged search writes, so the backend reports itself dirty.
        f.index()
        assertTrue(f.backend.isDirty())
        // A later write that fails part-way leaves the staged writes waiting for a commit.
        val chunk = ParsedChunk("web/util.ts#1", "web/util.ts", null, null, "file", 1, 1, "x") to "typescript"
        // An UNDISPATCHED launch runs indexChunks on this thread up to its first suspension, and
        // cancel stops it there.
        runBlocking {
            launch(start = CoroutineStart.UNDISPATCHED) {
                f.backend.indexChunks(listOf("web/util.ts"), listOf(chunk), "next", commitNow = false)
            }.cancel()
        }
        assertTrue(f.backend.isDirty())
        // Releasing resources drops the staged writes. Reopening the search directory shows the
        // first scan id and the old web/main.ts text, which still mentions Printer.
        f.backend.releaseResources()
        ChunkIndex(f.dir.resolve("index/search")).use { reopened ->
            assertEquals(first.scanId, reopened.getCurrentScanId())
            assertTrue(reopened.findFirstInPath("web/main.ts")!!.text.contains("Printer"))
        }

        // Writing a value of about 12 MB and then clearing it leaves many free pages in the
        // database file. compactIfFragmented must shrink the page count below a quarter of that,
        // without losing any of the 11 files.
        f.store.putMetadata(mapOf("blob" to "x".repeat(12_000_000)))
        f.store.putMetadata(mapOf("blob" to ""))
        val pages = { f.database.read { jdbcConnection().query("PRAGMA page_count") { it.getLong(1) }.single() } }
        val before = pages()
        f.store.compactIfFragmented()
        assertTrue(pages() < before / 4)
        assertEquals(11, f.store.countFiles())
    }
}
