/*
 * The read-side queries are checked against the sample tree: ranked word search and whole-word
 * line matching on the backend, symbol, file and metadata lookups on the store, the call graph
 * with its confidence labels, and type links and imports. The fixture is written and indexed when
 * the class is instantiated and closed after each test. Every expected name, count and line comes
 * from that exact sample content.
 */
package app.indexer

import com.altatix.client.response.Parameter
import com.altatix.codeindexer.model.Construction
import com.altatix.codeindexer.model.ImportedName
import com.altatix.codeindexer.model.TypeName
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedBlock
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The queries, over the sample tree indexed once. */
class QueryTest {
    private val f = IndexFixture().apply { writeSample(); index() }

    @AfterTest
    fun close() = f.close()

    @Test
    fun `word search ranks symbol names over paths over text`() {
        // A symbol named format outranks everything else, yet the file chunk of web/main.ts, which
        // has no symbol name, is still among the hits.
        val hits = f.backend.searchChunks("how does format work", 10)
        assertEquals("format", hits.first().first.symbolName)
        assertTrue(hits.any { it.first.path == "web/main.ts" && it.first.symbolName == null })
        // "util" matches the two util paths near the top, and go/main.go ranks last.
        val byPath = f.backend.searchChunks("util", 10).map { it.first.path }
        assertEquals(setOf("web/util.ts", "go/util/strings.go"), byPath.take(5).toSet())
        assertEquals("go/main.go", byPath.last())
    }

    @Test
    fun `whole-word lines and chunks are found`() {
        val lines = f.backend.findLineMatches("format", listOf("web/main.ts"), 10)
        assertEquals(listOf("web/main.ts" to 6, "web/main.ts" to 1), lines.take(2).map { it.path to it.line })
        assertTrue(lines.all { it.preview.contains("format") })
        // "form" is only part of "format", so whole-word matching finds no line.
        assertEquals(emptyList(), f.backend.findLineMatches("form", emptyList(), 10))
        // Only names that match whole symbols come back; "form" and "nothing" are dropped.
        assertEquals(setOf("format", "Printer"), f.backend.findMatchingSymbols(listOf("format", "Printer", "form", "nothing"), emptyList()))

        val saveId = f.id("src/app/Repo.kt", "save")
        // The chunk of the Repo class includes the text of save, so save has no chunk of its own,
        // and the first chunk of Repo.kt carries no symbol id.
        val repoChunk = f.backend.findBySymbolId(f.id("src/app/Repo.kt", "Repo", ""))!!
        assertTrue(repoChunk.text.contains("fun save"))
        assertEquals(repoChunk, f.backend.findById(repoChunk.id))
        assertNull(f.backend.findBySymbolId(saveId))
        assertNull(f.backend.findFirstInPath("src/app/Repo.kt")!!.symbolId)
    }

    @Test
    fun `symbols and files are looked up through the store`() {
        val saveId = f.id("src/app/Repo.kt", "save")
        assertTrue(f.store.getSymbol(saveId)!!.snippet.contains("return store(user)"))
        // The symbols are listed as the file gives them, and a name can appear more than once.
        assertEquals(listOf("Repo", "Repo", "save", "store"), f.store.getSymbolsInFile("src/app/Repo.kt").map { it.name })
        assertEquals(listOf("save", "Service"), f.store.findSymbolsInRange("sv", listOf("kotlin"), 10).map { it.name })
        // "ccount" matches inside names, which finds both Account entries and open_account.
        assertEquals(listOf("Account", "Account", "open_account"), f.store.getSymbolsAtLine("ccount", 10).map { it.name })
        assertEquals(listOf("Repo", "save", "store"), f.store.findReferences("Repo", listOf("kotlin"), 10).map { it.name })
        assertEquals(listOf("Account", "deposit", "check"), f.store.findSymbolsByNameAndFile("Account", "python").map { it.name })
        assertEquals(listOf("Main", "Repo", "Service", "Base", "User"), f.store.findSymbols("src/app", true).map { it.name })
        assertEquals(listOf("save"), f.store.getSymbolRows(listOf("save")).map { it.id }.map { f.store.getSymbol(it)!!.name })
        // The lowercase key "printer" finds the symbol Printer.
        assertEquals(listOf("Printer"), f.store.getSymbolRowsByKey(listOf("printer")).map { it.name })
        assertTrue(TypeName("kotlin", "User", "class", "app.model", "") in f.store.getTypeNames())
        assertEquals("struct", f.store.getSymbolCounts()["go/main.go"])
        assertEquals(listOf("web/util.ts", "go/util/strings.go"), f.store.getNamesAt("util", 10))
        assertEquals(listOf(Parameter("user", "User")) to listOf(ParsedBlock("if", 7, 9)), f.store.getSymbolSignature(saveId))
        assertTrue(f.store.getSymbolValues(listOf(saveId)).getValue(saveId).trim().startsWith("fun save"))
        assertEquals(27, f.store.getAllSymbols().size)
        assertEquals("app.model", f.store.getFilePackage("src/app/model/User.kt"))
        assertEquals("main", f.store.getFilePackage("go/main.go"))
        assertTrue(f.store.isFileIndexed("py/app.py"))
        assertEquals(11, f.store.getAllFiles().size)
        // A path that is not indexed is simply left out of the map.
        assertEquals(setOf("py/app.py"), f.store.getFilesByPaths(listOf("py/app.py", "py/none.py")).keys)
        // These counts agree with the rest of this test: 10 indexed files plus 1 skipped file make
        // the 11 files, and the 27 symbols match getAllSymbols.
        assertEquals(mapOf("files" to 10, "skipped" to 1, "symbols" to 27, "links" to 22), f.store.getTableCounts())
        f.store.putMetadata(mapOf("note" to "kept"))
        assertEquals("kept", f.store.getMetadataValue("note"))
    }

    @Test
    fun `the call graph carries its nodes, edges with reasons, constructions and counts`() {
        val run = f.id("src/app/Service.kt", "run")
        assertTrue(f.store.getFlowNodes(StringInterner()).any { it.id == run && it.label == "run()" && it.owner == "Service" })
        val calls = f.edges().filter { it.type == "call" }
        // Calls in the sample are resolved in four ways; each edge records which one as its
        // confidence.
        assertEquals(setOf("constructor", "receiver-type", "same-owner", "unique-name"), calls.map { it.confidence }.toSet())
        assertEquals("receiver-type", f.callEdge("src/app/Service.kt", "run", "src/app/Repo.kt", "save")!!.confidence)
        assertEquals("same-owner", f.callEdge("src/app/Repo.kt", "save", "src/app/Repo.kt", "store")!!.confidence)
        assertEquals("unique-name", f.callEdge("src/app/Service.kt", "run", "src/app/Service.kt", "helper")!!.confidence)
        assertTrue(f.edges().any { it.type == "data" && it.fromId == run && it.label == "user" })
        assertTrue(Construction("User", "kotlin", run, 8) in f.store.getConstructions(listOf("User")))
        assertEquals(listOf(run to 8), f.store.getCallCounts("User", "kotlin"))

        // The link count, the stored unresolved_calls value and the per-file counter are checked
        // together; Main.java alone holds 2 of the 6.
        assertEquals(6, f.store.getLinkCount())
        assertEquals("6", f.store.getMetadataValue("unresolved_calls"))
        val perFile = f.database.read { jdbcConnection().query("SELECT unresolved_calls FROM files WHERE path = ?", "src/app/Main.java") { it.getInt(1) } }
        assertEquals(listOf(2), perFile)

        val text = "package app\n\nclass Service {\n    fun go(repo: Repo) {\n        repo.save(null)\n    }\n}\n"
        val source = ParserPool.parse("src/app/Service.kt", Language.KOTLIN, text) { _, _ -> }
        // The call to repo.save is linked to the indexed Repo.save because the parameter repo is
        // declared as Repo, so the edge gets receiver-type confidence.
        val step = f.store.parseSources(listOf(source), listOf("src/app/Service.kt"))
        val go = source.symbols.single { it.name == "go" }.id
        assertEquals(setOf("src/app/Service.kt"), step.paths)
        assertEquals(listOf("go()"), step.nodes.map { it.label })
        assertTrue(step.calls.any { it.fromId == go && it.toId == f.id("src/app/Repo.kt", "save") && it.confidence == "receiver-type" })
    }

    @Test
    fun `type links, supertypes, imports and annotations are answered`() {
        val links = f.store.getTypeLinks()
        // Main.java's supertype Base is resolved because both files are in the same package.
        assertTrue(links.any { it.fromFilePath == "src/app/Main.java" && it.name == "Base" && it.kind == "supertype" && it.confidence == "same-package" })
        assertEquals(setOf("format", "Printer"), f.store.getTypeLinks("web", true).map { it.name }.toSet())
        // With false, the argument must be an exact file path: User.kt gives 3 links, while its
        // directory gives none.
        assertEquals(3, f.store.getTypeLinks("src/app/model/User.kt", false).size)
        assertFalse(f.store.getTypeLinks("src/app/model", false).any())
        // The dependencies map lists both directions: each file depends on the other.
        assertEquals(mapOf("src/app/Main.java" to setOf("src/app/Service.kt"), "src/app/Service.kt" to setOf("src/app/Main.java")),
            f.store.getDependencies(listOf("src/app/Main.java")))
        assertEquals(listOf("src/app/Main.java", "src/app/Service.kt"), f.store.getFileNames("Base"))
        assertTrue(ImportedName("typescript", "./util", "Printer", null) in f.store.getImportedNames())
        assertEquals(listOf("format", "Printer"), f.store.getTypeRefs("web/main.ts").map { it.name })
        assertEquals(listOf("Deprecated"), f.store.getAllTypeRefs().map { it.name })
    }
}
