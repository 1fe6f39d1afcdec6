package app.indexer

import com.altatix.codeindexer.inventory.InventoryEntry
import com.altatix.codeindexer.model.FileRow
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import app.indexer.SourceIndexer.ParseResult

// Processes a single file in the indexing pipeline.
internal class FileEntryProcessor(
    private val existingRows: Map<String, FileRow>,
    private val entry: InventoryEntry,
    private val indexer: SourceIndexer,
    private val overrides: Map<String, String>,
    private val migrators: List<Migrator>,
) {
    // Process the file: reuse the stored row if unchanged, parse it otherwise; null if the file cannot be read.
    suspend fun runSuspend(scope: CoroutineScope): ParseResult? {
            // Looked up before the size check but only consulted by the unchanged check further
            // down.
            val existing = existingRows[entry.path]
            
            // Skip files larger than 1 MB
            if (entry.size > 1_000_000L) {
                // Oversized files are never read, so no hash is computed and the row is always
                // rebuilt as skipped.
                return ParseResult(
                    row = FileRow(
                        path = entry.path,
                        language = entry.language.id,
                        size = entry.size,
                        mtime = entry.mtime,
                        hash = "",
                        lines = 0,
                        skipped = "Larger than 1 MB",
                    ),
                )
            }

            // Any read failure yields null instead of a row.
            val bytes = runCatching { Files.readAllBytes(entry.absolute) }.getOrNull() ?: return null
            val hash = SourceIndexer.digestHex(bytes)

            // Check if file unchanged
            if (existing != null && existing.hash == hash && existing.skipped == null) {
                // Rows that were skipped last time are never reused, so they are re-evaluated.
                // Size and mtime are refreshed because they can change while the content hash
                // stays equal.
                return ParseResult(
                    row = existing.copy(size = entry.size, mtime = entry.mtime),
                    carried = true,
                )
            }

            // Check if file is binary
            if (SourceIndexer.looksBinary(bytes)) {
                // Binary files keep their real hash but get zero symbols.
                return ParseResult(
                    row = FileRow(
                        path = entry.path,
                        language = entry.language.id,
                        size = entry.size,
                        mtime = entry.mtime,
                        hash = hash,
                        lines = 0,
                        skipped = "Binary",
                    ),
                )
            }

            // Parse the file
            val (row, source) = indexer.parseOne(entry, bytes, hash, overrides, migrators)

            // Convert the parsed symbols
            val bodies = source?.symbols?.map { SymbolBody.fromSymbol(it) } ?: emptyList()

            // Bodies stay empty when parsing produced no source.
            return ParseResult(row = row, source = source, bodies = bodies)
    }
}
