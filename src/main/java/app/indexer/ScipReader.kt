/*
 * Reads a SCIP index straight off the protobuf wire, decoding only the top-level metadata and
 * document fields and skipping every other field. Each document is built and handed to the
 * callback as soon as it is read, so only one decoded document is held at a time.
 */
package app.indexer

import com.google.protobuf.CodedInputStream
import com.google.protobuf.ExtensionRegistryLite
import com.google.protobuf.WireFormat
import com.sourcegraph.Scip
import java.nio.file.Files
import java.nio.file.Path

/** The tool name and version an index reports; empty when absent. */
class ScipMetadata(val tool: String, val toolVersion: String)

/** Streams a SCIP index file one document at a time instead of parsing the whole index. */
object ScipReader {
    // Tags are (field number shl 3) or wire type.
    private const val METADATA_TAG = (Scip.Index.METADATA_FIELD_NUMBER shl 3) or WireFormat.WIRETYPE_LENGTH_DELIMITED
    /**
     * Example: a field numbered 2 with wire type 2 (length-delimited) encodes as tag 18.
     */
    private const val DOCUMENT_TAG = (Scip.Index.DOCUMENTS_FIELD_NUMBER shl 3) or WireFormat.WIRETYPE_LENGTH_DELIMITED

    /** Hands each document of the index at [path] to [onDocument] and returns the index metadata. Errors propagate. */
    fun read(path: Path, onDocument: (ScipDocument) -> Unit): ScipMetadata {
        val metadata = Scip.Metadata.newBuilder()
        val registry = ExtensionRegistryLite.getEmptyRegistry()
        Files.newInputStream(path).use { stream ->
            val input = CodedInputStream.newInstance(stream)
            while (true) {
                // readTag returns 0 at the end of the stream, which ends the loop.
                when (val tag = input.readTag()) {
                    0 -> break
                    // Reading into one builder merges a repeated metadata field with the earlier
                    // one instead of replacing it.
                    METADATA_TAG -> input.readMessage(metadata, registry)
                    DOCUMENT_TAG -> onDocument(ScipDocument(input.readMessage(Scip.Document.parser(), registry)))
                    else -> input.skipField(tag)
                }
            }
        }
        // When no metadata was read, the builder's defaults yield empty strings.
        return ScipMetadata(metadata.toolInfo.name, metadata.toolInfo.version)
    }
}
