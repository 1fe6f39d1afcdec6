// Stand-in for the outside module com.altatix.sourceparser: a plain, line- and pattern-based stand-in,
// not a real multi-language parser. This file: the text with comments and string contents blanked out,
// its lines and its bracket pairs.
package com.altatix.sourceparser.parse

import com.altatix.sourceparser.Language

/**
 * One file's text. [code] has the same length and lines as [raw], but comments and the contents of
 * string literals are spaces (the quotes stay), so patterns and bracket matching can run on it.
 */
internal class SourceText(val raw: String, val language: Language) {
    private val n = raw.length
    private val out = raw.toCharArray()
    private val uncommented = raw.toCharArray()
    private val kotlin = language == Language.KOTLIN
    private val script = language == Language.JAVASCRIPT || language == Language.TYPESCRIPT

    /** Unbalanced brackets, or an unterminated string or comment. */
    var hasError = false
        private set
    val code: String

    /** [raw] with only the comments blanked out. */
    val plain: String
    val lineStarts: IntArray
    val lineCount: Int

    /** For a bracket offset, the offset of its partner, or -1. */
    val match = IntArray(n) { -1 }

    /** For a 0-based line, the offset of the innermost bracket still open where the line starts, or -1. */
    val lineOpen: IntArray

    init {
        blankComments(0, nested = false)
        code = String(out)
        plain = String(uncommented)
        val starts = ArrayList<Int>().apply { add(0) }
        raw.forEachIndexed { i, c -> if (c == '\n') starts += i + 1 }
        lineStarts = starts.toIntArray()
        lineCount = lineStarts.size
        lineOpen = IntArray(lineCount) { -1 }
        pairBrackets()
    }

    fun at(i: Int): Char = if (i in 0 until n) code[i] else '\u0000'

    fun isIdent(c: Char): Boolean = c.isLetterOrDigit() || c == '_' || c == '$' || (kotlin && c == '`')

    /** 0-based line of an offset. */
    fun lineIndex(offset: Int): Int {
        val i = lineStarts.binarySearch(offset.coerceIn(0, maxOf(n - 1, 0)))
        return if (i >= 0) i else -i - 2
    }

    /** 1-based line of an offset. */
    fun lineOf(offset: Int): Int = lineIndex(offset) + 1

    /** Offset of the '\n' that ends a 0-based line (or the text's end). */
    fun lineEnd(line: Int): Int = if (line + 1 < lineCount) lineStarts[line + 1] - 1 else n

    fun codeLine(line: Int): String = code.substring(lineStarts[line], lineEnd(line))

    fun rawLine(line: Int): String = raw.substring(lineStarts[line], lineEnd(line)).removeSuffix("\r")

    /** The raw lines [from]..[to] (1-based, inclusive). */
    fun lines(from: Int, to: Int): String = (from - 1 until to).joinToString("\n") { rawLine(it) }

    /** The partner of the bracket at [open]; the last offset when it has none. */
    fun close(open: Int): Int = match.getOrElse(open) { -1 }.let { if (it < 0) n - 1 else it }

    fun skipWs(from: Int): Int {
        var i = from
        while (i < n && code[i].isWhitespace()) i++
        return i
    }

    /** Skips spaces and tabs only, staying on the line. */
    fun skipSpaces(from: Int): Int {
        var i = from
        while (i < n && (code[i] == ' ' || code[i] == '\t' || code[i] == '\r')) i++
        return i
    }

    /** The last non-blank offset before [from], or -1. */
    fun prevNonWs(from: Int): Int {
        var i = from - 1
        while (i >= 0 && code[i].isWhitespace()) i--
        return i
    }

    /** The word that ends right before [from] (blanks skipped), or "". */
    fun wordBefore(from: Int): String {
        val end = prevNonWs(from) + 1
        var start = end
        while (start > 0 && isIdent(code[start - 1])) start--
        return code.substring(start, end)
    }

    /** The word that starts at [from], or "". */
    fun wordAt(from: Int): String {
        var end = from
        while (end < n && isIdent(code[end])) end++
        return code.substring(from.coerceAtMost(end), end)
    }

    /** Skips a balanced `<...>` at [from] (generics); returns [from] when there is none. */
    fun skipAngles(from: Int): Int {
        if (at(from) != '<') return from
        var depth = 0
        var i = from
        while (i < n && i - from < 500) {
            when (code[i]) {
                '<' -> depth++
                '>' -> if (code[i - 1] != '-' && code[i - 1] != '=' && --depth == 0) return i + 1
                '(', '[' -> i = close(i)
                '{', '}', ';', ')' -> return from
            }
            i++
        }
        return from
    }

    /** The raw text between the quote at [quote] and its closing quote. */
    fun quoted(quote: Int): String? {
        val end = code.indexOf(code[quote], quote + 1)
        return if (end < 0) null else raw.substring(quote + 1, end)
    }

    private fun blank(from: Int, to: Int, comment: Boolean = false) {
        for (i in from until minOf(to, n)) if (out[i] != '\n') {
            out[i] = ' '
            if (comment) uncommented[i] = ' '
        }
    }

    /** Blanks from [from] on; when [nested] (a template expression), stops after the '}' that closes it. */
    private fun blankComments(from: Int, nested: Boolean): Int {
        var i = from
        var depth = 0
        var prev = ' '
        while (i < n) {
            val c = raw[i]
            val next = if (i + 1 < n) raw[i + 1] else ' '
            when {
                c == '#' && language == Language.PYTHON || c == '/' && next == '/' && language != Language.PYTHON -> {
                    val end = raw.indexOf('\n', i).let { if (it < 0) n else it }
                    blank(i, end, comment = true)
                    i = end
                    continue
                }
                c == '/' && next == '*' && language != Language.PYTHON -> {
                    i = blockComment(i)
                    continue
                }
                // A Kotlin name in backticks is code, but quotes in it (`doesn't fail`) start nothing.
                c == '`' && kotlin -> {
                    val end = raw.indexOf('`', i + 1)
                    i = if (end > 0 && raw.indexOf('\n', i) !in i..end) end + 1 else i + 1
                    continue
                }
                c == '"' || c == '\'' || c == '`' && (script || language == Language.GO) -> {
                    i = string(i)
                    prev = c
                    continue
                }
                c == '/' && script && regexMayStart(prev, i) -> {
                    val end = regexEnd(i)
                    if (end > 0) {
                        blank(i + 1, end - 1)
                        i = end
                        prev = '/'
                        continue
                    }
                }
                nested && c == '{' -> depth++
                nested && c == '}' -> if (depth-- == 0) return i + 1
            }
            if (!c.isWhitespace()) prev = c
            i++
        }
        return n
    }

    private fun blockComment(from: Int): Int {
        var depth = 0
        var i = from
        while (i + 1 < n) {
            when {
                raw[i] == '/' && raw[i + 1] == '*' && (depth == 0 || kotlin) -> { depth++; i += 2 }
                raw[i] == '*' && raw[i + 1] == '/' -> {
                    i += 2
                    if (--depth == 0) { blank(from, i, comment = true); return i }
                }
                else -> i++
            }
        }
        hasError = true
        blank(from, n, comment = true)
        return n
    }

    /** Blanks the string literal at [from] between its delimiters; returns the offset after it. */
    private fun string(from: Int): Int {
        val q = raw[from]
        val tripleQuoted = (q == '"' && language in TRIPLE_QUOTED || q == '\'' && language == Language.PYTHON) &&
            raw.startsWith("$q$q$q", from)
        val width = if (tripleQuoted) 3 else 1
        val noEscapes = q == '`' && language == Language.GO || tripleQuoted && kotlin
        val templates = kotlin && q == '"' || script && q == '`'
        val multiline = tripleQuoted || q == '`'
        var i = from + width
        while (i < n) {
            val c = raw[i]
            when {
                c == '\\' && !noEscapes -> i += 2
                // A quote that is not closed on its line in a script is taken as text (an apostrophe in JSX).
                c == '\n' && !multiline -> if (script) return from + 1 else break
                templates && c == '$' && i + 1 < n && raw[i + 1] == '{' -> i = blankComments(i + 2, nested = true)
                c == q && (!tripleQuoted || raw.startsWith("$q$q$q", i)) -> {
                    if (tripleQuoted) while (i + 3 < n && raw[i + 3] == q) i++
                    blank(from + width, i)
                    return i + width
                }
                else -> i++
            }
        }
        hasError = true
        blank(from + width, minOf(i, n))
        return minOf(i, n)
    }

    /** A '/' starts a regex literal unless it follows a value (a name, a number, a closing bracket). */
    private fun regexMayStart(prev: Char, at: Int): Boolean {
        if (at + 1 < n && (raw[at + 1] == '/' || raw[at + 1] == '*')) return false
        if (prev.isLetterOrDigit() || prev == '_' || prev == '$') {
            var end = at
            while (end > 0 && raw[end - 1].isWhitespace()) end--
            var start = end
            while (start > 0 && (raw[start - 1].isLetterOrDigit() || raw[start - 1] == '_')) start--
            return raw.substring(start, end) in REGEX_AFTER
        }
        return prev !in ")]}<\"'`"
    }

    private fun regexEnd(from: Int): Int {
        var i = from + 1
        var inClass = false
        while (i < n) {
            when (raw[i]) {
                '\\' -> i++
                '\n' -> return -1
                '[' -> inClass = true
                ']' -> inClass = false
                '/' -> if (!inClass) {
                    i++
                    while (i < n && raw[i].isLetter()) i++
                    return i
                }
            }
            i++
        }
        return -1
    }

    private fun pairBrackets() {
        val stack = ArrayList<Int>()
        var line = 0
        for (i in 0 until n) {
            when (val c = code[i]) {
                '(', '[', '{' -> stack += i
                ')', ']', '}' -> {
                    val open = if (c == ')') '(' else if (c == ']') '[' else '{'
                    val at = stack.indexOfLast { code[it] == open }
                    if (at < 0) hasError = true else {
                        if (at != stack.lastIndex) hasError = true
                        match[stack[at]] = i
                        match[i] = stack[at]
                        while (stack.size > at) stack.removeAt(stack.lastIndex)
                    }
                }
                '\n' -> lineOpen[++line] = stack.lastOrNull() ?: -1
            }
        }
        if (stack.isNotEmpty()) hasError = true
    }

    private companion object {
        val TRIPLE_QUOTED = setOf(Language.KOTLIN, Language.JAVA, Language.PYTHON)
        val REGEX_AFTER = setOf("return", "typeof", "case", "in", "of", "delete", "void", "throw", "new", "yield", "await", "else", "do")
    }
}
