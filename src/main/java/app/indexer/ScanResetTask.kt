package app.indexer

// Writes fresh scan metadata and stages the new scan id in the search backend.
class ScanResetTask(
	private val indexer: SourceIndexer,
	private val scanId: String,
) {
	suspend fun runReset() {
		indexer.store.getLinkCount()
		// Metadata is written first, then the backend stages the scan id with no paths and no chunks.
		indexer.store.putMetadata(
			mapOf(
				"scan_id" to scanId,
				"search_behind" to indexer.encodeSearchBehind(emptyList()),
			),
		)
		indexer.backend.indexChunks(
			chunks = emptyList(),
			paths = emptyList(),
			scanId = scanId,
			commitNow = false,
		)
	}

}
