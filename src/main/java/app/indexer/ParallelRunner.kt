package app.indexer

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

/**
 * Shared fork-join helpers: chunked parallel mapping and running two tasks concurrently.
 */
object ParallelRunner {
    /** Worker count reported by [ParserPool]. */
    val parallelism: Int = ParserPool.workerCount()

    /** Below this many items the whole list is transformed as a single chunk on the calling thread. */
    private const val MIN_ITEMS_FOR_PARALLEL = 2000

    /**
     * Splits [items] into [parts] chunks of (nearly) equal size, applies [transform] to each chunk
     * concurrently on [ParserPool]'s dispatcher and returns the per-chunk results in chunk order.
     * With `parts <= 1` or fewer than [MIN_ITEMS_FOR_PARALLEL] items, [transform] runs once on the
     * whole list.
     */
    fun <T, R> mapChunked(items: List<T>, parts: Int, transform: (List<T>) -> R): List<R> {
        val useParallel = parts > 1 && items.size >= MIN_ITEMS_FOR_PARALLEL
        if (!useParallel) return listOf(transform(items))
        // Ceiling division, so there are never more than parts chunks: 2000 items in 3 parts gives
        // size 667 and chunks of 667, 667 and 666.
        val chunkSize = (items.size + parts - 1) / parts
        // Blocks the calling thread until every chunk finishes. A failing chunk's exception
        // propagates out of this call.
        return runBlocking(ParserPool.dispatcher()) {
            val jobs: List<Deferred<R>> = items.chunked(chunkSize).map { chunk -> async { transform(chunk) } }
            jobs.awaitAll()
        }
    }

    /**
     * Runs [a] and [b] concurrently on [Dispatchers.IO] and returns both results.
     */
    fun <A, B> runInParallel(a: () -> A, b: () -> B): Pair<A, B> = runBlocking(Dispatchers.IO) {
        val deferredA: Deferred<A> = async { a() }
        val deferredB: Deferred<B> = async { b() }
        // Both tasks start before either is awaited, so they overlap. Results keep the a-then-b
        // order.
        deferredA.await() to deferredB.await()
    }
}
