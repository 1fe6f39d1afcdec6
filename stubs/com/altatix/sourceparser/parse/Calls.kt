// Stand-in for the outside module com.altatix.sourceparser: a plain, line- and pattern-based stand-in,
// not a real multi-language parser. This file: calls in callable bodies, the receiver types the file
// tells, and the control blocks of each callable.
package com.altatix.sourceparser.parse

import com.altatix.sourceparser.Language

internal class Calls(private val t: SourceText, private val decls: List<Decl>) {
    private val code = t.code
    private val language = t.language
    private val cStyle = language == Language.JAVA || language == Language.JAVASCRIPT || language == Language.TYPESCRIPT

    /** Variable name → type, per scope (a declaration; null for the file). */
    private val bindings = HashMap<Decl?, HashMap<String, String>>()

    /** The innermost declaration around [offset] that [pick] accepts. */
    private inline fun innermost(offset: Int, pick: (Decl) -> Boolean): Decl? = decls.lastOrNull { it.contains(offset) && pick(it) }

    // ---- receiver types --------------------------------------------------------------------

    private fun bind(scope: Decl?, name: String, type: String?) {
        val normal = normalType(type) ?: return
        bindings.getOrPut(scope) { HashMap() }.putIfAbsent(name.removePrefix("#"), normal)
    }

    /** Binds typed parameters, typed or constructed locals and fields to their scopes. */
    fun bindTypes() {
        for (d in decls) {
            if (!d.callable) continue
            // A constructor's parameters usually carry the types of the fields they fill.
            val scopes = if (d.primary) listOf(d.parent) else if (d.kind == "constructor") listOf(d, d.parent) else listOf(d)
            for (scope in scopes) d.parameters.forEach { bind(scope, it.name, it.type) }
            d.receiver?.let { (name, type) -> bind(d, name, type) }
        }
        for ((pattern, member) in BINDINGS[language].orEmpty()) for (m in pattern.findAll(code)) {
            val name = m.groups["name"]!!
            val scope = if (member) innermost(name.range.first) { !it.callable } else innermost(name.range.first) { !it.primary }
            bind(scope, name.value, m.groups["type"]!!.value)
        }
        if (language != Language.JAVASCRIPT && language != Language.TYPESCRIPT) return
        val typeBodies = decls.filter { !it.callable && it.bodyOpen >= 0 }.associateBy { it.bodyOpen }
        for (line in 0 until t.lineCount) {
            val type = typeBodies[t.lineOpen[line]] ?: continue
            val m = SCRIPT_FIELD.matchAt(code, t.skipSpaces(t.lineStarts[line])) ?: continue
            bind(type, m.groupValues[1], m.groupValues[2].ifEmpty { m.groupValues[3] })
        }
    }

    /** The type of [receiver] as the file declares it, seen from [offset]. */
    private fun receiverType(offset: Int, receiver: String): String? {
        var key = receiver.replace("?", "").replace("!!", "")
        var scope = innermost(offset) { !it.primary }
        for (self in listOf("this.", "self.")) if (key.startsWith(self)) {
            key = key.removePrefix(self)
            scope = innermost(offset) { !it.callable }
        }
        if (!NAME.matches(key)) return null
        var s = scope
        while (true) {
            bindings[s]?.get(key)?.let { return it }
            s = s?.parent ?: return bindings[null]?.get(key)
        }
    }

    // ---- calls -----------------------------------------------------------------------------

    fun calls(): List<ParsedCall> {
        val declared = decls.mapTo(HashSet()) { it.nameAt }
        val out = ArrayList<ParsedCall>()
        for (m in (if (language == Language.KOTLIN) KOTLIN_NAME else NAME).findAll(code)) {
            val at = m.range.first
            var paren = t.skipSpaces(m.range.last + 1)
            if (t.at(paren) == '<' && language != Language.JAVASCRIPT && language != Language.PYTHON) paren = t.skipSpaces(typeArgumentsEnd(paren))
            if (t.at(paren) != '(' || at in declared) continue
            val caller = innermost(at) { it.callable } ?: continue
            val name = m.value.removeSurrounding("`")
            val nameStart = if (t.at(at - 1) == '#') at - 1 else at
            var receiver: String? = null
            var expressionStart = nameStart
            val dot = t.prevNonWs(nameStart)
            if (t.at(dot) == '.' && t.at(dot - 1) != '.') {
                var end = dot
                if (t.at(end - 1) == '?') end--
                while (t.at(end - 1) == '!') end--
                val start = receiverStart(end)
                if (start < end) {
                    receiver = t.raw.substring(start, end).replace(LINE_BREAK, "").trim().take(300)
                    expressionStart = start
                }
            }
            if (receiver == null && name in Declarations.KEYWORDS) continue
            if (t.at(t.prevNonWs(expressionStart)) == '@' || receiver?.startsWith("@") == true) continue
            val before = t.wordBefore(expressionStart)
            if (before in DEFINERS) continue
            val close = t.close(paren)
            val constructs = when (language) {
                Language.KOTLIN, Language.PYTHON -> name[0].isUpperCase()
                Language.GO -> false
                else -> before == "new" && (receiver == null || SIMPLE_PATH.matches(receiver))
            }
            // `name(args) {` outside Kotlin and Go is a method or function being declared, not a call.
            if (cStyle && !constructs && receiver == null && DEFINITION_TAIL.matchAt(code, close + 1) != null) continue
            val arguments = if (t.match[paren] >= 0) t.raw.substring(paren + 1, close).trim() else ""
            val line = t.lineOf(at)
            out += ParsedCall(
                callerId = caller.id,
                name = name.take(300),
                receiver = receiver,
                receiverType = receiver?.takeIf { !constructs }?.let { receiverType(at, it) }?.take(300),
                arguments = arguments,
                line = line,
                constructs = constructs,
                family = language.family,
                nameLine = line,
                nameColumn = nameStart - t.lineStarts[line - 1],
            )
        }
        return out
    }

    /** Where the receiver expression ending at [end] starts: names, calls and indexing joined by dots. */
    private fun receiverStart(end: Int): Int {
        var i = end
        while (true) {
            var k = t.prevNonWs(i) + 1
            var unit = false
            while (k > 0 && (code[k - 1] == ')' || code[k - 1] == ']') && t.match[k - 1] >= 0) {
                k = t.match[k - 1]
                unit = true
            }
            if (k > 0 && t.isIdent(code[k - 1])) {
                // Kotlin's `this@Outer` is one receiver.
                while (k > 0 && (t.isIdent(code[k - 1]) || language == Language.KOTLIN && code[k - 1] == '@')) k--
                unit = true
            } else if (!unit && k > 0 && code[k - 1] in QUOTES) {
                // A string literal: its contents are blank, so its opening quotes are the previous run of the same quotes.
                var run = k - 1
                while (run > 0 && code[run - 1] == code[k - 1]) run--
                val quotes = code.substring(run, k)
                val open = when (quotes.length) {
                    1 -> code.lastIndexOf(quotes, run - 1)
                    2 -> run
                    else -> code.lastIndexOf(quotes.take(3), run - 1)
                }
                if (open < 0) return i
                k = open
                unit = true
            }
            if (!unit) return i
            i = k
            val dot = t.prevNonWs(i)
            if (t.at(dot) != '.' || t.at(dot - 1) == '.') return i
            var next = dot
            if (t.at(next - 1) == '?') next--
            while (t.at(next - 1) == '!') next--
            i = next
        }
    }

    /** The offset after type arguments `<...>` at [from] that hold only type-like characters. */
    private fun typeArgumentsEnd(from: Int): Int {
        var depth = 0
        for (i in from until minOf(code.length, from + 200)) {
            when (val c = code[i]) {
                '<' -> depth++
                '>' -> if (--depth == 0) return i + 1
                else -> if (!(t.isIdent(c) || c in " .,?*[]")) return from
            }
        }
        return from
    }

    // ---- blocks ----------------------------------------------------------------------------

    fun blocks(): Map<Decl, List<ParsedBlock>> {
        val out = HashMap<Decl, MutableList<ParsedBlock>>()
        if (language == Language.PYTHON) {
            pythonBlocks(out)
            return out
        }
        val keywords = BLOCK_KEYWORDS[language].orEmpty()
        val doWhiles = HashSet<Int>()
        for (m in BLOCK_WORD.findAll(code)) {
            val at = m.range.first
            val word = m.value
            if (word !in keywords || at in doWhiles || word == "if" && t.wordBefore(at) == "else") continue
            val caller = innermost(at) { it.callable } ?: continue
            val end = blockEnd(word, m.range.last + 1, doWhiles)
            out.getOrPut(caller) { ArrayList() } += ParsedBlock(word, t.lineOf(at), t.lineOf(end))
        }
        return out
    }

    /** The end of the block a keyword opens, with its `else`, `catch`/`finally` or do-`while` parts. */
    private fun blockEnd(word: String, from: Int, doWhiles: MutableSet<Int>): Int {
        var end = branchEnd(from)
        while (true) {
            val next = t.skipWs(end + 1)
            val follower = t.wordAt(next)
            end = when {
                word == "if" && follower == "else" -> {
                    var i = t.skipWs(next + 4)
                    if (t.wordAt(i) == "if") i += 2
                    branchEnd(i)
                }
                word == "try" && (follower == "catch" || follower == "finally") -> branchEnd(next + follower.length)
                word == "do" && follower == "while" -> {
                    doWhiles += next
                    val i = t.skipWs(next + 5)
                    return if (t.at(i) == '(') t.close(i) else end
                }
                else -> return end
            }
        }
    }

    /** One branch: an optional head in parentheses, then a braced body or a single statement. */
    private fun branchEnd(from: Int): Int {
        var i = t.skipWs(from)
        if (language == Language.GO) {
            while (i < code.length && code[i] != '{') i = if (code[i] == '(' || code[i] == '[') t.close(i) + 1 else i + 1
            return if (i < code.length) t.close(i) else code.length - 1
        }
        if (t.at(i) == '(') i = t.skipWs(t.close(i) + 1)
        if (t.at(i) == '{') return t.close(i)
        while (i < code.length) {
            when (code[i]) {
                '(', '[', '{' -> i = t.close(i)
                ';' -> return i
                '\n', '}', ')', ']' -> return maxOf(i - 1, from)
            }
            i++
        }
        return code.length - 1
    }

    private fun pythonBlocks(out: HashMap<Decl, MutableList<ParsedBlock>>) {
        val finder = Declarations(t)
        for (line in 0 until t.lineCount) {
            if (t.lineOpen[line] >= 0) continue
            val p = t.skipSpaces(t.lineStarts[line])
            val m = PY_BLOCK.matchAt(code, p) ?: continue
            val word = m.groupValues[1]
            if (word == "match" && !t.codeLine(line).trim().endsWith(":")) continue
            val caller = innermost(p) { it.callable } ?: continue
            var end = finder.pythonBlockEnd(p, finder.headerColon(m.range.last + 1))
            val indent = finder.indentOf(line)
            val followers = PY_FOLLOWERS[word].orEmpty()
            while (true) {
                var k = t.lineIndex(end) + 1
                while (k < t.lineCount && t.codeLine(k).isBlank()) k++
                if (k >= t.lineCount || finder.indentOf(k) != indent) break
                val q = t.skipSpaces(t.lineStarts[k])
                if (t.wordAt(q) !in followers) break
                end = finder.pythonBlockEnd(q, finder.headerColon(q + t.wordAt(q).length))
            }
            out.getOrPut(caller) { ArrayList() } += ParsedBlock(word, line + 1, t.lineOf(end))
        }
    }

    companion object {
        private val NAME = Regex("[\\p{L}_$][\\p{L}\\p{N}_$]*")
        private val KOTLIN_NAME = Regex("`[^`\\n]+`|[\\p{L}_][\\p{L}\\p{N}_]*")
        private val SIMPLE_PATH = Regex("[\\p{L}_$][\\p{L}\\p{N}_$.]*")
        private val LINE_BREAK = Regex("\\s*\\n\\s*")
        private const val QUOTES = "\"'`"
        private val DEFINERS = setOf("fun", "function", "def", "func", "class", "interface", "enum", "record", "struct", "trait", "type")
        private val DEFINITION_TAIL = Regex("\\s*(?::[^;{}()=\\n]*)?(?:throws\\s[^;{}]*)?\\{")
        private val BLOCK_WORD = Regex("(?<![\\w$.`])(?:if|for|while|when|switch|select|try|do)\\b")
        private val BLOCK_KEYWORDS = mapOf(
            Language.KOTLIN to setOf("if", "for", "while", "when", "try", "do"),
            Language.JAVA to setOf("if", "for", "while", "switch", "try", "do"),
            Language.JAVASCRIPT to setOf("if", "for", "while", "switch", "try", "do"),
            Language.TYPESCRIPT to setOf("if", "for", "while", "switch", "try", "do"),
            Language.GO to setOf("if", "for", "switch", "select"),
        )
        private val PY_BLOCK = Regex("(?:async\\s+)?(if|for|while|try|with|match)\\b")
        private val PY_FOLLOWERS = mapOf(
            "if" to setOf("elif", "else"),
            "for" to setOf("else"),
            "while" to setOf("else"),
            "try" to setOf("except", "else", "finally"),
        )

        private const val ID = "[\\p{L}_$][\\p{L}\\p{N}_$]*"
        private const val TYPE = "[\\p{L}_$][\\w$.]*"
        private const val CONSTRUCTED = "(?<type>(?:$ID\\.)*[A-Z][\\w$]*)\\s*(?:<[^()\\n]*>)?\\s*\\("

        /** Patterns that give a variable's type; the flag says the binding belongs to the enclosing type. */
        private val BINDINGS: Map<Language, List<Pair<Regex, Boolean>>> = mapOf(
            Language.KOTLIN to listOf(
                Regex("\\b(?:val|var)\\s+(?<name>$ID)\\s*:\\s*(?<type>$TYPE\\??)") to false,
                Regex("\\b(?:val|var)\\s+(?<name>$ID)\\s*=\\s*$CONSTRUCTED") to false,
            ),
            Language.JAVA to listOf(
                Regex("(?<![\\w$.@])(?<type>(?:$ID\\.)*[A-Z][\\w$]*)(?:\\s*<[^;=(){}\\n]*>)?\\s+(?<name>$ID)\\s*[=;:,)]") to false,
                Regex("(?<![\\w$.])(?<name>$ID)\\s*=\\s*new\\s+(?<type>$TYPE)") to false,
                Regex("\\bthis\\.(?<name>$ID)\\s*=\\s*new\\s+(?<type>$TYPE)") to true,
            ),
            Language.JAVASCRIPT to scriptBindings(),
            Language.TYPESCRIPT to scriptBindings(),
            Language.PYTHON to listOf(
                Regex("(?m)^[ \\t]*(?<name>$ID)[ \\t]*:[ \\t]*(?<type>$TYPE(?:\\[[^\\]\\n]*])?)") to false,
                Regex("(?m)^[ \\t]*self\\.(?<name>$ID)[ \\t]*:[ \\t]*(?<type>$TYPE(?:\\[[^\\]\\n]*])?)") to true,
                Regex("(?m)^[ \\t]*(?<name>$ID)\\s*=\\s*$CONSTRUCTED") to false,
                Regex("(?m)^[ \\t]*self\\.(?<name>$ID)\\s*=\\s*$CONSTRUCTED") to true,
            ),
            Language.GO to listOf(
                Regex("\\bvar\\s+(?<name>$ID)\\s+(?<type>\\*?$TYPE)") to false,
                Regex("(?<![\\w.])(?<name>$ID)\\s*:=\\s*&?(?<type>$TYPE)\\{") to false,
            ),
        )

        private fun scriptBindings() = listOf(
            Regex("\\b(?:const|let|var)\\s+(?<name>$ID)\\s*:\\s*(?<type>$TYPE)") to false,
            Regex("(?<![\\w$.#])(?<name>$ID)\\s*(?::[^=\\n]*)?=\\s*(?:await\\s+)?new\\s+(?<type>$TYPE)") to false,
            Regex("\\bthis\\.(?<name>#?$ID)\\s*=\\s*new\\s+(?<type>$TYPE)") to true,
        )

        /** A class field with a type or a construction. */
        private val SCRIPT_FIELD = Regex(
            "(?:(?:public|private|protected|readonly|static|override|declare)\\s+)*(#?$ID)\\s*[?!]?\\s*(?::\\s*($TYPE))?\\s*(?:=\\s*new\\s+($TYPE))?",
        )

        /** The simple type name callers match owners against: `a.b.Repo?` → Repo, `Outer.Inner` stays. */
        fun normalType(written: String?): String? {
            var s = written?.trim()?.trim('\'', '"') ?: return null
            OPTIONAL.matchEntire(s)?.let { s = it.groupValues[1].trim() }
            s = s.replace(TYPE_PREFIX, "")
            if (s.startsWith("[]") || s.startsWith("map[") || s.contains("[]")) return null
            s = s.substringBefore('<').substringBefore('[').substringBefore('|').trim().substringBefore(' ').trimEnd('?', '!', '.')
            if (!QUALIFIED.matches(s)) return null
            val parts = s.split('.')
            val first = parts.indexOfFirst { it[0].isUpperCase() }.let { if (it < 0) parts.lastIndex else it }
            return parts.drop(first).joinToString(".")
        }

        private val OPTIONAL = Regex("(?:Optional|Final|ClassVar)\\[(.*)]")
        private val TYPE_PREFIX = Regex("^(?:final\\s+|readonly\\s+|\\*|&|\\.\\.\\.)+")
        private val QUALIFIED = Regex("$ID(?:\\.$ID)*")
    }
}
