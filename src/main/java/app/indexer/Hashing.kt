/*
 * Digests the UTF-8 bytes of text with SourceIndexer's hex digest.
 */
package app.indexer

/** Stable 32-character digests of text, as used in link ids. */
object Hashing {
    fun digest(text: String): String = SourceIndexer.digestHex(text.toByteArray(Charsets.UTF_8))
}
