/*
 * Wraps one decoded SCIP document to answer which occurrences cover a position. Ranges are decoded
 * once, lazily, on first use. They are then split into a per-line map for single-line ranges and a
 * list for ranges that span lines. A lookup therefore touches one line's bucket plus the
 * multi-line list.
 */
package app.indexer

import com.sourcegraph.Scip

/** One occurrence of a SCIP document; lines and characters are 0-based and the end is exclusive. */
class ScipOccurrence(
    val symbol: String,
    val definition: Boolean,
    val startLine: Int,
    val startChar: Int,
    val endLine: Int,
    val endChar: Int,
)

/** A SCIP document with its occurrences indexed by start line. */
class ScipDocument(private val document: Scip.Document) {
    private val occurrences: List<ScipOccurrence> by lazy {
        document.occurrencesList.mapNotNull { occurrence ->
            val range = occurrence.rangeList
            // An occurrence counts as a definition whenever the Definition bit is set in its role
            // bits, even if other roles are set too.
            val definition = (occurrence.symbolRoles and Scip.SymbolRole.Definition_VALUE) != 0
            when (range.size) {
                3 -> ScipOccurrence(occurrence.symbol, definition, range[0], range[1], range[0], range[2])
                4 -> ScipOccurrence(occurrence.symbol, definition, range[0], range[1], range[2], range[3])
                else -> null
            }
        }
    }

    // Single-line occurrences are found through their line; the rare multi-line ones are scanned.
    private val singleLine: Map<Int, List<ScipOccurrence>> by lazy { occurrences.filter { it.startLine == it.endLine }.groupBy { it.startLine } }
    private val multiLine: List<ScipOccurrence> by lazy { occurrences.filter { it.startLine != it.endLine } }

    fun relativePath(): String = document.relativePath

    fun occurrences(): List<ScipOccurrence> = occurrences

    /** The document's position encoding (field 6, unknown to the generated classes); 0 when absent. */
    fun positionEncoding(): Int = document.unknownFields.getField(6).varintList.lastOrNull()?.toInt() ?: 0

    /** Occurrences whose range contains the 0-based [line] and [column] (in the document's encoding). */
    fun occurrencesAt(line: Int, column: Int): List<ScipOccurrence> =
        singleLine[line].orEmpty().filter { it.contains(line, column) } + multiLine.filter { it.contains(line, column) }

    /** Whether (line, column) lies in [start, end), compared as (line, char) pairs. */
    private fun ScipOccurrence.contains(line: Int, column: Int): Boolean =
        (startLine < line || startLine == line && startChar <= column) && (line < endLine || line == endLine && column < endChar)
}
