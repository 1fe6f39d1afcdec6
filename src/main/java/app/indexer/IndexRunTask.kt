package app.indexer

import com.altatix.codeindexer.model.FileRow
import com.altatix.codeindexer.model.IndexChanges
import com.altatix.sourceparser.parse.ParsedSource
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Commits the index changes to the store while the search backend is updated in parallel.
class IndexRunTask(
	private val indexer: SourceIndexer,
	private val fileResults: List<Pair<FileRow, ParsedSource>>,
	private val addedRows: List<FileRow>,
	private val removedRows: List<FileRow>,
	private val staleKeys: Set<String>,
	private val root: Path,
	private val scanId: String,
	private val searchBehind: String,
	private val options: IndexPlan,
	private val truncatedFlag: Boolean,
	private val rules: List<Migrator>,
	private val timings: LinkedHashMap<String, Long>,
	private val paths: List<String>,
	private val laps: Boolean,
	private val lapTimer: PhaseTimer,
) {
	/**
	 * The backend update runs in async so it overlaps the store commit. coroutineScope waits for
	 * both, and a failure in either cancels the other.
	 */
	suspend fun runScan(): CommitResult {
			return coroutineScope {
				val deferredResult =
					async {
						// Integer millisecond duration, for example 2_500_000 ns becomes 2 ms.
						val t0 = System.nanoTime()
						indexer.backend
							.replaceChunks(
								paths = paths,
								chunks = fileResults.flatMap { (_, source) -> source.chunks.map { it to source.language.id } },
								scanId = scanId,
								filtered = laps,
								truncated = truncatedFlag,
							)
						(System.nanoTime() - t0) / 1_000_000
					}

				// The store result is returned only after the backend finishes, so the "commit"
				// mark includes that wait. "truncated" metadata is written only for full plans.
				indexer.store
					.applyChanges(
						changes =
							IndexChanges(
								files = fileResults,
								addedFiles = addedRows,
								removedFiles = removedRows,
								removedPathsOnly = staleKeys,
								metadata = mapOf(
									"parser_version" to SourceIndexer.parserVersion(),
									"root" to root.toString(),
									"indexed_at" to Instant.now().toString(),
									"scan_id" to scanId,
									"search_behind" to searchBehind,
								) + (if (options.isFull()) mapOf("truncated" to options.isTruncated().toString()) else emptyMap()),
								truncated = truncatedFlag,
							),
						rules = rules,
						onPhase = { phase -> lapTimer.markPhaseDirect(phase) },
					).also { timings["search, beside the write"] = deferredResult.await() }
					.also { lapTimer.markPhaseDirect("commit") }
			}
	}

}
