// Stand-in for the outside module com.altatix.scip (ScipSymbol): a small replacement written from its callers.
package com.altatix.scip

import com.altatix.scip.ScipDescriptor.Suffix

/**
 * A parsed SCIP symbol. A local symbol has no descriptors; its [name] is the local id.
 * A global symbol's [name] is the name of its last descriptor.
 */
class ScipSymbol(
    val descriptors: List<ScipDescriptor>,
    val local: Boolean,
    localId: String = "",
) {
    val name: String = if (local) localId else descriptors.lastOrNull()?.name.orEmpty()

    companion object {
        /** Parses [symbol] by the SCIP symbol grammar; null when it is malformed or has no descriptors. */
        fun parse(symbol: String): ScipSymbol? {
            if (symbol.startsWith("local ")) {
                val id = symbol.substring(6)
                return if (id.isEmpty()) null else ScipSymbol(emptyList(), true, id)
            }
            val parser = Parser(symbol)
            val header = List(4) { parser.headerPart() ?: return null }
            if (header[0].isEmpty() || header[0].startsWith("local")) return null
            val descriptors = ArrayList<ScipDescriptor>()
            while (!parser.atEnd()) descriptors += parser.descriptor() ?: return null
            if (descriptors.isEmpty()) return null
            return ScipSymbol(descriptors, false)
        }
    }

    private class Parser(private val text: String) {
        private var pos = 0

        fun atEnd() = pos >= text.length

        /** Reads one header part up to a single space; a double space stands for a space. Null at the end of the text. */
        fun headerPart(): String? {
            val out = StringBuilder()
            while (pos < text.length) {
                val c = text[pos++]
                if (c != ' ') out.append(c)
                else if (pos < text.length && text[pos] == ' ') { out.append(' '); pos++ }
                else return out.toString()
            }
            return null
        }

        fun descriptor(): ScipDescriptor? {
            when (text[pos]) {
                '[' -> { pos++; val name = name() ?: return null; return if (take(']')) ScipDescriptor(name, Suffix.TYPE_PARAMETER) else null }
                '(' -> { pos++; val name = name() ?: return null; return if (take(')')) ScipDescriptor(name, Suffix.PARAMETER) else null }
            }
            val name = name() ?: return null
            if (atEnd()) return null
            val suffix = when (text[pos++]) {
                '/' -> Suffix.NAMESPACE
                '#' -> Suffix.TYPE
                '.' -> Suffix.TERM
                ':' -> Suffix.META
                '!' -> Suffix.MACRO
                '(' -> {
                    // The disambiguator is skipped: no caller reads it.
                    while (!atEnd() && isIdentifierChar(text[pos])) pos++
                    return if (take(')') && take('.')) ScipDescriptor(name, Suffix.METHOD) else null
                }
                else -> return null
            }
            return ScipDescriptor(name, suffix)
        }

        /** A simple identifier, or a backtick-escaped name in which a doubled backtick is a literal one. */
        private fun name(): String? {
            if (atEnd()) return null
            if (text[pos] != '`') {
                val start = pos
                while (!atEnd() && isIdentifierChar(text[pos])) pos++
                return if (pos > start) text.substring(start, pos) else null
            }
            pos++
            val out = StringBuilder()
            while (pos < text.length) {
                val c = text[pos++]
                if (c != '`') out.append(c)
                else if (pos < text.length && text[pos] == '`') { out.append('`'); pos++ }
                else return out.toString()
            }
            return null
        }

        private fun take(c: Char): Boolean = (!atEnd() && text[pos] == c).also { if (it) pos++ }

        private fun isIdentifierChar(c: Char) = c.isLetterOrDigit() || c == '_' || c == '+' || c == '-' || c == '$'
    }
}
