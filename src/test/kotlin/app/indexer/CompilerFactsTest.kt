/*
 * Runs compiler facts end to end: a small Kotlin tree is indexed, a SCIP index is built by hand
 * with protobuf builders, and ScipCalls turns its occurrences into verdicts keyed by caller id,
 * line and call name. SymbolIndex stores those verdicts so the next index run draws edges with
 * compiler confidence. Each stored run remembers the file hashes it saw, and its verdicts and
 * definitions apply only while those hashes still match. The middle test drives SymbolIndex
 * directly with a mutable hash map to show which run answers.
 */
package app.indexer

import com.altatix.codeindexer.compiler.CompilerCalls
import com.altatix.codeindexer.compiler.CompilerDefinition
import com.altatix.codeindexer.compiler.CompilerVerdict
import com.altatix.codeindexer.compiler.ScipCalls
import com.altatix.codeindexer.compiler.ScipMiss
import com.altatix.codeindexer.resolve.CallResolver
import com.sourcegraph.Scip
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CompilerFactsTest {
    private val repo = "package a\n\nclass Repo {\n    fun save() {}\n}"
    private val other = "package a\n\nclass Other {\n    fun save() {}\n}"
    /**
     * In use, save is called on r of type Store, which neither Repo nor Other declares, and helper
     * is declared nowhere in the tree.
     */
    private val use = "package a\n\nfun run(r: Store) {\n    r.save()\n    println(\"x\")\n    helper()\n}"

    private fun IndexFixture.writeTree() {
        write("src/a/Repo.kt", repo)
        write("src/a/Other.kt", other)
        write("src/a/Use.kt", use)
    }

    /** A SCIP index of the tree: the definition of Repo.save, and the occurrences at the calls of run. */
    private fun IndexFixture.writeScip(callName: String = "save", alsoOther: Boolean = false): Path {
        val save = "scip-kotlin maven . . a/Repo#save()."
        val other = "scip-kotlin maven . . a/Other#save()."
        fun occurrence(symbol: String, line: Int, column: Int, length: Int, definition: Boolean) =
            Scip.Occurrence.newBuilder().setSymbol(symbol).addAllRange(listOf(line, column, column + length))
                .setSymbolRoles(if (definition) 1 else 0).build()
        fun document(path: String, vararg occurrences: Scip.Occurrence) =
            Scip.Document.newBuilder().setRelativePath(path).addAllOccurrences(occurrences.toList()).build()
        val index = Scip.Index.newBuilder()
            .setMetadata(Scip.Metadata.newBuilder().setToolInfo(Scip.ToolInfo.newBuilder().setName("scip-kotlin").setVersion("1.0")))
            .addDocuments(document("src/a/Repo.kt", occurrence(save, 3, 8, 4, true)))
            .addDocuments(document("src/a/Other.kt", occurrence(other, 3, 8, 4, true)))
            .addDocuments(
                document(
                    "src/a/Use.kt",
                    occurrence(save.replace("save", callName), 3, 6, 4, false),
                    *listOfNotNull(occurrence(other, 3, 6, 4, false).takeIf { alsoOther }).toTypedArray(),
                    occurrence("scip-kotlin maven kotlin 1.0 kotlin/io/println().", 4, 4, 7, false),
                ),
            )
            .build()
        val file = dir.resolve("index.scip")
        Files.write(file, index.toByteArray())
        return file
    }

    @Test
    fun `compiler facts from SCIP link calls while the files keep their hashes`() = IndexFixture().use { f ->
        f.writeTree()
        f.index()
        assertEquals(3, f.store.getLinkCount())
        val calls = ScipCalls.resolveCalls(f.root, mapOf(f.writeScip() to f.root), "scip", f.store.getAllFiles())

        val key = CompilerCalls.buildKey(f.id("src/a/Use.kt", "run"), 4, "save")
        assertEquals(CompilerVerdict.Target(f.id("src/a/Repo.kt", "save"), "src/a/Repo.kt"), calls.verdicts[key])
        assertEquals(1, calls.external)
        f.compiler.save(calls)
        // Saving compiler facts marks the index as needing regeneration, and the next run reports
        // a change although no source file changed.
        assertTrue(f.store.needsRegeneration())
        val restamped = f.index()
        assertTrue(restamped.changed)
        assertEquals(1, restamped.unresolved)
        assertEquals("compiler", f.callEdge("src/a/Use.kt", "run", "src/a/Repo.kt", "save")!!.confidence)
        // The run's tool is the SCIP metadata name and version joined by a space.
        assertEquals("scip-kotlin 1.0", f.compiler.runs().single().tool)
        assertEquals(1, f.compiler.runs().single().external)
        assertEquals(
            listOf(CompilerDefinition("save", listOf("a", "Repo"), "method", "src/a/Repo.kt", 4)),
            f.store.findCompilerDefinitions(listOf(listOf("Repo", "save"))).getValue(listOf("Repo", "save")),
        )

        // Editing Use.kt changes its hash, so the recorded verdict no longer applies and the save
        // edge disappears.
        f.write("src/a/Use.kt", "$use\n// edited")
        f.index()
        assertNull(f.callEdge("src/a/Use.kt", "run", "src/a/Repo.kt", "save"))

        // Removing the only run clears the runs and the digest and asks for regeneration again.
        f.compiler.remove("scip")
        assertEquals(emptyList(), f.compiler.runs())
        assertEquals("", f.compiler.digest())
        assertTrue(f.store.needsRegeneration())
    }

    @Test
    fun `freshness rules pick the first indexer whose files still hash as recorded`() {
        val dir = Files.createTempDirectory("facts")
        val index = SymbolIndex(dir.resolve("compiler.db"))
        val key = CompilerCalls.buildKey("caller", 3, "save")
        val definition = CompilerDefinition("save", listOf("x", "Repo"), "method", "b.kt", 4)
        // b-idx saw a.kt as h1 and b.kt as h2 and resolves the call to t1 in b.kt.
        index.save(CompilerCalls("b-idx", "t", mapOf("a.kt" to "h1", "b.kt" to "h2"), mapOf(key to CompilerVerdict.Target("t1", "b.kt")), definitions = listOf(definition)))
        val firstDigest = index.digest()
        // a-idx is saved later with a stale hash for b.kt and calls the same call External; saving
        // it changes the digest.
        index.save(CompilerCalls("a-idx", "t", mapOf("a.kt" to "h1", "b.kt" to "old"), mapOf(key to CompilerVerdict.External)))
        assertTrue(index.digest() != firstDigest)

        val hashes = mutableMapOf<String, String?>("a.kt" to "h1", "b.kt" to "h2")
        val call = CallResolver.Call("caller", "save", null, null, "", 3, false, "kotlin", "a.kt")
        val verdict = { index.resolverFor { hashes[it] }.first.verdict(call) }
        // a-idx answers although its recorded b.kt hash no longer matches; the call's own file
        // a.kt is still fresh.
        assertEquals(CompilerVerdict.External, verdict())
        hashes["a.kt"] = "edited"
        // Once a.kt no longer hashes as h1, neither run answers for a call in it.
        assertNull(verdict())
        hashes["a.kt"] = "h1"
        index.remove("a-idx")
        // With a-idx removed and a.kt restored, b-idx answers with its target.
        assertEquals(CompilerVerdict.Target("t1", "b.kt"), verdict())
        hashes["b.kt"] = null
        // A missing target file, a null hash, drops that Target verdict.
        assertNull(verdict())

        hashes["b.kt"] = "h2"
        val lookup = { request: List<String> -> index.lookupDefinitions(listOf(request)) { hashes[it] }[request] }
        // Name paths match whole trailing segments of the package and owner path, so Repo, save
        // and x, Repo, save both find the definition.
        assertEquals(listOf(definition), lookup(listOf("Repo", "save")))
        assertEquals(listOf(definition), lookup(listOf("x", "Repo", "save")))
        // A partial segment or a different case finds nothing.
        assertNull(lookup(listOf("epo", "save")))
        assertNull(lookup(listOf("SAVE")))
        hashes["b.kt"] = "edited"
        // An edit to b.kt hides the definitions recorded from it.
        assertNull(lookup(listOf("save")))
        dir.toFile().deleteRecursively()
    }

    @Test
    fun `ScipCalls reports misses, counts stale files and skips ambiguous calls`() = IndexFixture().use { f ->
        f.writeTree()
        f.index()
        // rows are read before any edit, so they carry the hashes indexed here.
        val rows = f.store.getAllFiles()
        val misses = ArrayList<ScipMiss>()
        ScipCalls.resolveCalls(f.root, mapOf(f.writeScip(callName = "store") to f.root), "scip", rows) { misses += it }
        // The occurrence at the call names store, not save, and is reported as OTHER_NAME with the
        // name seen; a second miss reports NOTHING_THERE with nothing seen.
        assertEquals(listOf(ScipMiss.Reason.OTHER_NAME to "store", ScipMiss.Reason.NOTHING_THERE to ""), misses.map { it.reason to it.seen })

        val ambiguous = ScipCalls.resolveCalls(f.root, mapOf(f.writeScip(alsoOther = true) to f.root), "scip", rows)
        assertEquals(1, ambiguous.ambiguous)
        // Two symbols on one call range count as ambiguous and give no Target.
        assertTrue(ambiguous.verdicts.values.none { it is CompilerVerdict.Target })

        f.write("src/a/Use.kt", "$use\n// edited")
        // Use.kt is edited after rows were read, so its hash no longer matches; it is counted as
        // stale and gives no verdicts.
        val stale = ScipCalls.resolveCalls(f.root, mapOf(f.writeScip() to f.root), "scip", rows)
        assertEquals(1, stale.stale)
        assertEquals(emptyMap(), stale.verdicts)
    }
}
