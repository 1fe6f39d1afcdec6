/*
 * Starts one async parse per pending file on the parser pool dispatcher, counts finished parses in
 * a shared atomic counter to throttle progress reports, and returns each file row with its parsed
 * source once all parses finish.
 */
package app.indexer

import com.altatix.codeindexer.model.FileRow
import com.altatix.sourceparser.parse.ParsedSource
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import app.indexer.SourceIndexer.FileOutcome

/**
 * Parses every pending file in parallel, reporting progress every 50 files
 * and on the last one.
 */
internal class ParseAllTask(
    private val pending: List<FileOutcome.Pending>,
    private val indexer: SourceIndexer,
    private val overrides: Map<String, String>,
    private val migrators: List<Migrator>,
    private val counter: AtomicInteger,
    private val total: Int,
    private val reporter: Reporter,
) {
    suspend fun runSuspend(scope: CoroutineScope): List<Pair<FileRow, ParsedSource?>> {
        val jobs = pending.map { pend ->
            scope.async(ParserPool.dispatcher()) {
                val parsed = indexer.parseOne(pend.entry, pend.bytes, pend.hash, overrides, migrators)
                val processed = counter.incrementAndGet()
                // The atomic increment gives each finished parse a distinct count, so no threshold
                // repeats; with total 120 and the counter starting at zero, reports fire at 50,
                // 100 and 120.
                if (processed % 50 == 0 || processed == total) {
                    reporter.report("Parsing", processed, total)
                }
                parsed
            }
        }
        // Results follow the order of the pending list, not the order in which parses finish, and
        // the first failing parse makes awaitAll throw.
        return jobs.awaitAll()
    }
}
