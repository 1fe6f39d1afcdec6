/*
 * Provides one fixed pool of daemon parser threads, sized to the processor count, as a coroutine
 * dispatcher. It also offers a parse helper that hands each result to a callback before returning
 * it. Both the pool and the worker count are fixed once the object is first used.
 */
package app.indexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import com.altatix.sourceparser.parse.ParsedSource
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/** The threads that parse, one per processor. */
object ParserPool {
    private val workers = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)

    /**
     * Daemon threads let the JVM exit without the pool being shut down.
     */
    private val pool: CoroutineDispatcher = Executors.newFixedThreadPool(workers) { task ->
        Thread(task, "parser").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    fun workerCount(): Int = workers

    fun dispatcher(): CoroutineDispatcher = pool

    /** Runs [block] with the parser; the parser keeps no state, so any thread may use it. */
    fun <T> withParser(block: () -> T): T = block()

    /** Parses one file, then hands its [AnalysisContext] to [onContext]; a parse failure throws. */
    fun parse(path: String, language: Language, text: String, onContext: (Language, AnalysisContext) -> Unit): ParsedSource {
        val source = withParser { SourceParser.parse(path, language, text) }
        // onContext runs on the calling thread before the source is returned, so an exception from
        // it also fails the parse.
        onContext(language, AnalysisContext(text, source))
        return source
    }
}
