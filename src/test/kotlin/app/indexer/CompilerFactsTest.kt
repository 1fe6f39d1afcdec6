package app.indexer

import com.altatix.codeindexer.compiler.CompilerCalls
import com.altatix.codeindexer.compiler.CompilerDefinition
import com.altatix.codeindexer.compiler.CompilerVerdict
import com.altatix.codeindexer.compiler.ScipCalls
import com.altatix.codeindexer.compiler.ScipMiss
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
    private val use = "package a\n\nfun run(r: Store) {\n    r.save()\n    println(\"x\")\n    helper()\n}"

    private fun IndexFixture.writeTree() {
        write("src/a/Repo.kt", repo)
        write("src/a/Other.kt", other)
        write("src/a/Use.kt", use)
    }

    /** A SCIP index of the tree: the definition of Repo.save, and the occurrences at the calls of run. */
    private fun IndexFixture.writeScip(callName: String = "save"): Path {
        val save = "scip-kotlin maven . . a/Repo#save()."
        fun occurrence(symbol: String, line: Int, column: Int, length: Int, definition: Boolean) =
            Scip.Occurrence.newBuilder().setSymbol(symbol).addAllRange(listOf(line, column, column + length))
                .setSymbolRoles(if (definition) 1 else 0).build()
        fun document(path: String, vararg occurrences: Scip.Occurrence) =
            Scip.Document.newBuilder().setRelativePath(path).addAllOccurrences(occurrences.toList()).build()
        val index = Scip.Index.newBuilder()
            .setMetadata(Scip.Metadata.newBuilder().setToolInfo(Scip.ToolInfo.newBuilder().setName("scip-kotlin").setVersion("1.0")))
            .addDocuments(document("src/a/Repo.kt", occurrence(save, 3, 8, 4, true)))
            .addDocuments(
                document(
                    "src/a/Use.kt",
                    occurrence(save.replace("save", callName), 3, 6, 4, false),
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
        val misses = ArrayList<ScipMiss>()
        val calls = ScipCalls.resolveCalls(f.root, mapOf(f.writeScip() to f.root), "scip", f.store.getAllFiles()) { misses += it }

        val key = CompilerCalls.buildKey(f.id("src/a/Use.kt", "run"), 4, "save")
        assertEquals(CompilerVerdict.Target(f.id("src/a/Repo.kt", "save"), "src/a/Repo.kt"), calls.verdicts[key])
        assertEquals(1, calls.external)
        assertEquals(listOf(ScipMiss.Reason.NOTHING_THERE), misses.map { it.reason })
        f.compiler.save(calls)
        assertTrue(f.store.needsRegeneration())
        val restamped = f.index()
        assertTrue(restamped.changed)
        assertEquals(1, restamped.unresolved)
        assertEquals("compiler", f.callEdge("src/a/Use.kt", "run", "src/a/Repo.kt", "save")!!.confidence)
        assertEquals("scip-kotlin 1.0", f.compiler.runs().single().tool)
        assertEquals(1, f.compiler.runs().single().external)
        assertEquals(
            listOf(CompilerDefinition("save", listOf("a", "Repo"), "method", "src/a/Repo.kt", 4)),
            f.store.findCompilerDefinitions(listOf(listOf("Repo", "save"))).getValue(listOf("Repo", "save")),
        )

        f.write("src/a/Use.kt", "$use\n// edited")
        f.index()
        assertNull(f.callEdge("src/a/Use.kt", "run", "src/a/Repo.kt", "save"))
        assertEquals(emptyMap(), f.store.findCompilerDefinitions(listOf(listOf("Other", "save"))))

        f.compiler.remove("scip")
        assertEquals(emptyList(), f.compiler.runs())
        assertEquals("", f.compiler.digest())
        assertTrue(f.store.needsRegeneration())
    }
}
