/*
 * Covers the static text helpers on ChunkIndex, line-match ranking in a throwaway ChunkIndex in a
 * temporary directory, and the encode and decode round trip of SearchBehind.
 */
package app.indexer

import com.altatix.codeindexer.search.SearchBehind
import com.altatix.sourceparser.parse.ParsedChunk
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The search analyzers, the whole-word and definition-line checks of ChunkIndex, and SearchBehind. */
class SearchTextTest {
    @Test
    fun `queries drop stop words and split identifiers, identifiers stay whole`() {
        // The stop words how, does, the and use are dropped. UserRepo is kept whole in lowercase
        // and then also split into user and repo.
        assertEquals(listOf("parser", "userrepo", "user", "repo"), ChunkIndex.tokenizeTerms("how does the parser use UserRepo"))
        // "a" is dropped, and "parsing" is followed by the shorter form "pars".
        assertEquals(listOf("parsing", "pars"), ChunkIndex.tokenizeTerms("a parsing"))
    }

    @Test
    fun `whole words need a boundary on each side that is a word character`() {
        assertFalse(ChunkIndex.containsWord("val dataStore = 1", "store"))
        // The second, standalone "store" matches even though the first occurrence is inside
        // "datastore".
        assertTrue(ChunkIndex.containsWord("datastore store", "store"))
        assertTrue(ChunkIndex.containsWord("a.b(", "b("))
        // An empty word never matches.
        assertFalse(ChunkIndex.containsWord("anything", ""))
        assertEquals(listOf("userrepo", "save"), ChunkIndex.tokenizeIdentifiers("UserRepo.save(x)"))
    }

    @Test
    fun `line matches rank scope, then non-test paths, then definition-like lines`() {
        val dir = Files.createTempDirectory("chunks")
        ChunkIndex(dir).use { index ->
            fun chunk(path: String, vararg lines: String) = ParsedChunk("$path#1", path, null, null, "file", 1, lines.size, lines.joinToString("\n")) to "kotlin"
            runBlocking {
                // Four chunks are indexed: the file in scope, a file in the same directory, a test
                // path and a file in another directory. An empty list of paths to remove and
                // commitNow make the chunks searchable at once.
                index.indexChunks(
                    emptyList(),
                    listOf(
                        chunk("src/a/Uses.kt", "// total here", "val x = total + 1", "x ? total : 0", "total == 2"),
                        chunk("src/a/Defs.kt", "val total = 3", "fun total(a: Int) {", "total(1, 2)", "override val total: Int"),
                        chunk("test/a/DefsTest.kt", "val total = 4"),
                        chunk("src/b/Far.kt", "var total = 5"),
                    ),
                    "scan",
                    commitNow = true,
                )
            }
            val matches = index.findLineMatches("total", listOf("src/a/Uses.kt"), 20)
            assertEquals("src/a/Uses.kt", matches.first().path)
            // None of the uses in Uses.kt count as definition-like, while all four lines of
            // Defs.kt do.
            assertEquals(listOf(false, false, false, false), matches.filter { it.path == "src/a/Uses.kt" }.map { it.declarationLike })
            assertEquals(listOf(true, true, true, true), matches.filter { it.path == "src/a/Defs.kt" }.map { it.declarationLike })
            // The file in scope comes first, then its neighbour Defs.kt, then the distant file.
            // The test path comes last, even though it has a definition-like line.
            assertEquals(listOf("src/a/Uses.kt", "src/a/Defs.kt", "src/b/Far.kt", "test/a/DefsTest.kt"), matches.map { it.path }.distinct())
        }
        // The directory is deleted only after use has closed the index.
        dir.toFile().deleteRecursively()
    }

    @Test
    fun `search-behind state decodes only with a base`() {
        val state = SearchBehind("scan-1", setOf("a.kt"))
        assertEquals(state, SearchBehind.decode(state.encode()))
        // A state with a null base encodes, but decoding it gives null, just as malformed JSON or
        // a blank string does.
        assertNull(SearchBehind.decode(SearchBehind(null, setOf("a.kt")).encode()))
        assertNull(SearchBehind.decode("{not json"))
        assertNull(SearchBehind.decode(" "))
    }
}
