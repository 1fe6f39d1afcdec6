/*
 * Writes one scan's results to two places at once: every parsed file's chunks, each paired with
 * its language id, go to the search backend in a child coroutine, while the store applies the
 * parsed, touched, skipped and removed rows plus run metadata. The store write does not wait for
 * the backend; once it returns, the backend's elapsed time is awaited into timings and the
 * "commit" phase is marked. Because both run inside coroutineScope, a backend failure cancels the
 * scope and fails the whole run.
 */
package app.indexer

import com.altatix.codeindexer.model.FileRow
import com.altatix.codeindexer.model.IndexChanges
import com.altatix.sourceparser.parse.ParsedSource
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Commits the index changes to the store while the search backend is updated in parallel.
internal class IndexRunTask(
	private val indexer: SourceIndexer,
	private val fileResults: List<Pair<FileRow, ParsedSource>>,
	private val touchedRows: List<FileRow>,
	private val skippedRows: List<FileRow>,
	private val removedPaths: Set<String>,
	private val root: Path,
	private val scanId: String,
	private val searchBehind: String,
	private val plan: SourceIndexer.IndexPlan,
	private val fullReparse: Boolean,
	private val migrators: List<Migrator>,
	private val timings: LinkedHashMap<String, Long>,
	private val paths: List<String>,
	private val fullWrite: Boolean,
	private val lapTimer: SourceIndexer.PhaseTimer,
) {
	suspend fun runScan(): VersionedMigration {
			return coroutineScope {
				val deferredResult =
					async {
						// The result is whole milliseconds by integer division, so 2_500_000 ns
						// records as 2.
						val t0 = System.nanoTime()
						indexer.backend
							.indexChunks(
								paths = paths,
								chunks = fileResults.flatMap { (_, source) -> source.chunks.map { it to source.language.id } },
								scanId = scanId,
								commitNow = fullWrite,
								deleteFirst = fullReparse,
							)
						(System.nanoTime() - t0) / 1_000_000
					}

				// The "truncated" key is added only for full plans, and everything mirrors
				// deleteFirst on the backend so both sides discard old data together.
				indexer.store
					.applyChanges(
						change =
							IndexChanges(
								parsed = fileResults,
								touched = touchedRows,
								skipped = skippedRows,
								removed = removedPaths,
								meta = mapOf(
									"parser_version" to SourceIndexer.parserVersion,
									"root" to root.toString(),
									"indexed_at" to Instant.now().toString(),
									"scan_id" to scanId,
									"search_behind" to searchBehind,
								) + (if (plan.full) mapOf("truncated" to plan.truncated.toString()) else emptyMap()),
								everything = fullReparse,
							),
						migrators = migrators,
						onProgress = { phase -> lapTimer.markPhase(phase) },
					).also { timings["search, beside the write"] = deferredResult.await() }
					.also { lapTimer.markPhase("commit") }
			}
	}

}
