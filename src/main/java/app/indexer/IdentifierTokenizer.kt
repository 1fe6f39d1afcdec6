/*
 * Splits a character stream into identifier tokens and digit runs for Lucene analysis, reading
 * through a refillable lookahead buffer. incrementToken skips characters that cannot start a
 * token, then consumes one token via peekChar and advance, which keep the buffer position and an
 * absolute offset in step. reset must clear that state before the tokenizer is reused, and end
 * reports the final offset.
 */
package app.indexer

import org.apache.lucene.analysis.Tokenizer
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute

/**
 * Emits identifier tokens (ASCII letters, digits and underscores, not starting with a digit)
 * and runs of digits. An uppercase run followed by a capitalized word gets an underscore
 * inserted: "HTTPResponse" → "HTTP_Response".
 */
internal class IdentifierTokenizer : Tokenizer() {
    private val termAttribute = addAttribute(CharTermAttribute::class.java)
    private val offsetAttribute = addAttribute(OffsetAttribute::class.java)

    private val buffer = CharArray(4096)
    private var bufferPos = 0
    private var bufferLimit = 0
    private var inputEnded = false

    /**
     * Counts characters consumed by advance; it supplies each token's start and end offsets.
     */
    private var offset = 0 // absolute position in the input stream

    override fun incrementToken(): Boolean {
        clearAttributes()

        // Skip chars that can't start a token
        var c = peekChar(0)
        while (c >= 0 && !isIdentifierStart(c) && !isDigit(c)) {
            advance()
            c = peekChar(0)
        }
        if (c < 0) return false

        val startOffset = offset
        var termBuffer = termAttribute.buffer()
        var length = 0

        fun append(ch: Char) {
            // Beyond 8192 characters the rest of the token is still consumed but dropped from the
            // term.
            if (length >= 8192) return // guard against runaway tokens
            if (length == termBuffer.size) {
                termBuffer = termAttribute.resizeBuffer(length + 1)
            }
            termBuffer[length++] = ch
        }

        if (isDigit(c)) {
            // Number: a run of digits
            while (c >= 0 && isDigit(c)) {
                append(c.toChar())
                advance()
                c = peekChar(0)
            }
        } else {
            // Identifier
            while (c >= 0 && isIdentifierPart(c)) {
                append(c.toChar())
                advance()
                // Uppercase run followed by a capitalized word: "HTTPResponse" -> "HTTP_Response"
                if (isUpper(c) && isUpper(peekChar(0)) && isLower(peekChar(1))) {
                    append('_')
                }
                c = peekChar(0)
            }
        }

        termAttribute.setLength(length)
        // correctOffset maps positions back through any char filters in front of the input.
        offsetAttribute.setOffset(correctOffset(startOffset), correctOffset(offset))
        return true
    }

    override fun end() {
        super.end()
        // Start and end are both the total count of characters consumed.
        val finalOffset = correctOffset(offset)
        offsetAttribute.setOffset(finalOffset, finalOffset)
    }

    override fun reset() {
        super.reset()
        // Drops buffered characters and the offset so a reused tokenizer starts fresh on its new
        // input.
        bufferPos = 0
        bufferLimit = 0
        inputEnded = false
        offset = 0
    }

    /**
     * Returns the char code offset positions ahead, or -1 past the end of input; here offset is a
     * lookahead distance, not the field.
     */
    private fun peekChar(offset: Int): Int {
        while (bufferPos + offset >= bufferLimit && !inputEnded) {
            // Shift buffer
            val remaining = bufferLimit - bufferPos
            // Unconsumed characters move to the buffer's front so the read can fill the space
            // after them.
            if (remaining > 0 && bufferPos > 0) {
                System.arraycopy(buffer, bufferPos, buffer, 0, remaining)
            }
            bufferPos = 0
            bufferLimit = remaining

            val readRes = input.read(buffer, bufferLimit, buffer.size - bufferLimit)
            if (readRes < 0) {
                inputEnded = true
                break
            }
            bufferLimit += readRes
        }
        val pos = bufferPos + offset
        return if (pos < bufferLimit) buffer[pos].code else -1
    }

    private fun advance() {
        bufferPos++
        offset++
    }

    companion object {
        private fun isUpper(c: Int): Boolean = c in 'A'.code..'Z'.code

        private fun isLower(c: Int): Boolean = c in 'a'.code..'z'.code

        private fun isDigit(c: Int): Boolean = c in '0'.code..'9'.code

        private fun isIdentifierStart(c: Int): Boolean = isUpper(c) || isLower(c) || c == '_'.code

        private fun isIdentifierPart(c: Int): Boolean = isIdentifierStart(c) || isDigit(c)
    }
}
