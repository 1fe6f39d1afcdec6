package app.indexer

// Writes fresh scan metadata and empties the search backend for the scan.
class ScanResetTask(
	private val indexer: SourceIndexer,
	private val scanId: String,
) {
	suspend fun runReset() {
		indexer.store.parsedCount()
		// Metadata is written first, then the backend is emptied with no paths and no chunks.
		indexer.store.putMetadata(
			mapOf(
				"scan_id" to scanId,
				"search_behind" to indexer.encodeSearchBehindOf(emptyList()),
			),
		)
		indexer.backend.replaceChunks(
			chunks = emptyList(),
			paths = emptyList(),
			scanId = scanId,
			filtered = false,
		)
	}

}
