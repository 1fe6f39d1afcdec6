/*
 * A stateless conversion of one column that measures only the part of the line before that column.
 */
package app.indexer

/** Converts a parser's UTF-16 column into a SCIP document's position encoding. */
object ColumnMapper {
    /** Maps [column] on [lineText] to [encoding]: 1 UTF-8 bytes, 3 code points, otherwise (0 and 2) UTF-16 units. */
    fun map(lineText: String, column: Int, encoding: Int): Int {
        // Clamping keeps substring in range. A column past the end of the line counts as the end,
        // and a negative column counts as 0.
        val c = column.coerceIn(0, lineText.length)
        return when (encoding) {
            // Example: on "é=", column 2 is 3 UTF-8 bytes, because é takes two bytes.
            1 -> lineText.substring(0, c).toByteArray(Charsets.UTF_8).size
            // Example: on "a😀b", column 3 (just after the two-unit emoji) is 2 code points.
            3 -> lineText.codePointCount(0, c)
            else -> c
        }
    }
}
