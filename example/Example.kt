// The library's one short example: opens the store and the search index in a folder, indexes a
// tree (printing progress and the outcome), then prints the search hits for the words given.
package app.indexer.example

import app.indexer.ChunkIndex
import app.indexer.DatabaseSchema
import app.indexer.SourceIndexer
import app.indexer.SymbolIndex
import app.indexer.SymbolKinds
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * Takes the tree to index and the index folder, then any further arguments, which are joined with
 * spaces into one search query.
 */
fun main(args: Array<String>) {
    require(args.size >= 2) { "usage: <tree> <index-folder> [words...]" }
    val tree = Path.of(args[0])
    val folder = Path.of(args[1])
    val words = args.drop(2).joinToString(" ")
    // The database, the search folder and the compiler-facts file all sit under the index folder.
    // The two `use` blocks close the search index and then the store, even when indexing throws.
    SqliteDatabase.open(folder.resolve("index.db"), DatabaseSchema.buildSchema(emptyList())).use { database ->
        ChunkIndex(folder.resolve("search")).use { backend ->
            val store = SymbolKinds(database, SymbolIndex(folder.resolve("compiler.db")))
            val outcome = runBlocking {
                // Indexes with fullScan = false and no selected paths. The callback prints each
                // progress report as "stage done/total".
                SourceIndexer(store, backend).index(tree, fullScan = false, selected = emptyList()) { stage, done, total ->
                    println("$stage $done/$total")
                }
            }
            println("stats: ${outcome.stats}")
            println("unresolved calls: ${outcome.unresolved}, changed: ${outcome.changed}, scan: ${outcome.scanId}")
            outcome.unavailable.forEach { (language, reason) -> println("unavailable: $language ($reason)") }
            // This line prints only when the outcome carries a graph. Its paths are sorted so the
            // listing does not depend on set order.
            outcome.graph?.let { println("changed paths: ${it.paths.sorted()}") }
            println("phases: ${outcome.phases}")
            // Pending index changes are committed before searching.
            runBlocking { backend.commitIfDirty() }
            if (words.isNotBlank()) {
                // Asks for at most 10 hits. Each hit prints its score to three decimals, its path
                // and line span, and its symbol name, or "-" when the chunk has none.
                for ((row, score) in backend.searchChunks(words, 10)) {
                    println("%.3f  %s:%d-%d  %s".format(score, row.path, row.startLine, row.endLine, row.symbolName ?: "-"))
                }
            }
        }
    }
}
