// Stand-in for the outside module com.altatix.sourceparser: a plain, line- and pattern-based stand-in,
// not a real multi-language parser. This file: finding declarations line by line and measuring them.
package com.altatix.sourceparser.parse

import com.altatix.client.response.Parameter
import com.altatix.sourceparser.Language

/** A declaration as found; offsets index [SourceText.code]. */
internal class Decl(
    /** A type kind, "function" (a method when its parent is a type), "method" or "constructor". */
    var kind: String,
    var name: String,
    val nameAt: Int,
    val nameEnd: Int,
    val start: Int,
    val callable: Boolean,
) {
    var end = start
    var bodyOpen = -1

    /** The '(' that opens the parameter list, or -1. */
    var params = -1

    /** Where a type's header ends: its body brace or its end. */
    var headerEnd = -1

    /** An owner written outside the declaration (a Go receiver). */
    var owner: String? = null

    /** A Go receiver's name and type. */
    var receiver: Pair<String, String>? = null

    /** A constructor written in its class header (Kotlin primary constructor, Java record). */
    var primary = false
    var parent: Decl? = null
    var id = ""
    var ownerName = ""
    var parameters: List<Parameter> = emptyList()

    fun contains(offset: Int) = offset in start..end
}

internal class Declarations(private val t: SourceText) {
    private val decls = ArrayList<Decl>()
    private val typeBodies = HashMap<Int, Decl>()
    private val code = t.code

    fun find(): List<Decl> {
        when (t.language) {
            Language.KOTLIN -> kotlin()
            Language.JAVA -> java()
            Language.JAVASCRIPT, Language.TYPESCRIPT -> script()
            Language.PYTHON -> python()
            Language.GO -> go()
            else -> {}
        }
        decls.sortWith(compareBy<Decl> { it.start }.thenByDescending { it.end })
        settle()
        decls.forEach { it.parameters = parameters(it) }
        return decls
    }

    /** Visits each line's first non-blank offset with the innermost bracket open at the line's start. */
    private inline fun eachLine(visit: (p: Int, open: Int) -> Unit) {
        for (line in 0 until t.lineCount) {
            val p = t.skipSpaces(t.lineStarts[line])
            if (p < t.lineEnd(line)) visit(p, t.lineOpen[line])
        }
    }

    private fun inBlock(open: Int) = open < 0 || code[open] == '{'

    // ---- Kotlin ----------------------------------------------------------------------------

    private fun kotlin() = eachLine { p, open ->
        if (!inBlock(open)) return@eachLine
        val q = skipAnnotations(p)
        KT_TYPE.matchAt(code, q)?.let { m ->
            val mods = m.groupValues[1].split(WS)
            val keyword = m.groupValues[2]
            val kind = when {
                keyword == "object" -> "object"
                keyword.endsWith("interface") -> "interface"
                "enum" in mods -> "enum"
                else -> "class"
            }
            val named = m.groups[3]
            if (named == null && !(keyword == "object" && "companion" in mods)) return@eachLine
            val type = if (named != null) typeDecl(kind, named.value, named.range.first, q)
            else typeDecl(kind, "Companion", m.groups[2]!!.range.first, q, m.range.last + 1)
            if (named != null) primaryConstructor(type, t.skipAngles(t.skipSpaces(type.nameEnd)), KT_PRIMARY)
            return@eachLine
        }
        KT_FUN.matchAt(code, q)?.let { m ->
            var i = t.skipWs(m.range.last + 1)
            i = t.skipWs(t.skipAngles(i))
            val paren = parenAfterName(i) ?: return@eachLine
            val name = KT_LAST_NAME.find(code.substring(i, paren)) ?: return@eachLine
            callable("function", name.groupValues[1], i + name.groups[1]!!.range.first, q, paren)
            return@eachLine
        }
        KT_CONSTRUCTOR.matchAt(code, q)?.let { m ->
            val type = typeBodies[open] ?: return@eachLine
            callable("constructor", type.name, m.groups[2]!!.range.first, q, m.range.last, m.groups[2]!!.range.last + 1)
            return@eachLine
        }
        KT_ALIAS.matchAt(code, q)?.let { m -> typeDecl("type", m.groupValues[2], m.groups[2]!!.range.first, q) }
    }

    /** The '(' after a (possibly receiver-qualified) function name starting at [from], on the same line. */
    private fun parenAfterName(from: Int): Int? {
        var i = from
        while (i < code.length) {
            when (code[i]) {
                '(' -> return i
                '<' -> i = t.skipAngles(i).takeIf { it > i }?.minus(1) ?: return null
                '{', '=', '\n', ';', ':', ')' -> return null
            }
            i++
        }
        return null
    }

    // ---- Java ------------------------------------------------------------------------------

    private fun java() = eachLine { p, open ->
        if (!inBlock(open)) return@eachLine
        val q = skipAnnotations(p)
        JAVA_TYPE.matchAt(code, q)?.let { m ->
            val kind = when (m.groupValues[1]) {
                "interface", "@interface" -> "interface"
                "enum" -> "enum"
                else -> "class"
            }
            val type = typeDecl(kind, m.groupValues[2], m.groups[2]!!.range.first, q)
            if (m.groupValues[1] == "record") primaryConstructor(type, t.skipAngles(t.skipSpaces(type.nameEnd)), JAVA_RECORD)
            return@eachLine
        }
        val type = typeBodies[open] ?: return@eachLine
        JAVA_CONSTRUCTOR.matchAt(code, q)?.takeIf { it.groupValues[1] == type.name }?.let { m ->
            callable("constructor", type.name, m.groups[1]!!.range.first, q, m.range.last)
            return@eachLine
        }
        JAVA_METHOD.matchAt(code, q)?.takeIf { it.groupValues[1] == "void" || it.groupValues[1] !in KEYWORDS }?.let { m ->
            callable("function", m.groupValues[2], m.groups[2]!!.range.first, q, m.range.last)
        }
    }

    // ---- JavaScript / TypeScript -----------------------------------------------------------

    private fun script() = eachLine { p, open ->
        if (!inBlock(open)) return@eachLine
        val q = skipAnnotations(p)
        val type = typeBodies[open]
        if (type == null) {
            for ((re, kind) in SCRIPT_TYPES) re.matchAt(code, q)?.let { m ->
                typeDecl(kind, m.groupValues[1], m.groups[1]!!.range.first, q)
                return@eachLine
            }
            SCRIPT_FUNCTION.matchAt(code, q)?.let { m ->
                val paren = code.indexOf('(', m.range.last + 1).takeIf { it >= 0 } ?: return@eachLine
                callable("function", m.groupValues[1], m.groups[1]!!.range.first, q, paren)
                return@eachLine
            }
            if (open < 0) SCRIPT_VARIABLE.matchAt(code, q)?.let { m ->
                arrowParams(m.range.last + 1)?.let { callable("function", m.groupValues[1], m.groups[1]!!.range.first, q, it) }
            }
            return@eachLine
        }
        SCRIPT_MEMBER.matchAt(code, q)?.takeIf { it.groupValues[1] == "constructor" || it.groupValues[1] !in KEYWORDS }?.let { m ->
            val name = m.groupValues[1].removePrefix("#")
            if (name == "constructor") callable("constructor", type.name, m.groups[1]!!.range.first, q, m.range.last)
            else callable("function", name, m.groups[1]!!.range.first, q, m.range.last)
            return@eachLine
        }
        SCRIPT_FIELD.matchAt(code, q)?.let { m ->
            arrowParams(m.range.last + 1)?.let {
                callable("function", m.groupValues[1].removePrefix("#"), m.groups[1]!!.range.first, q, it)
            }
        }
    }

    /** When an arrow function or function expression starts at [from], the '(' of its parameters (or its first token). */
    private fun arrowParams(from: Int): Int? {
        var i = t.skipWs(from)
        if (t.wordAt(i) == "async") i = t.skipWs(i + 5)
        if (t.wordAt(i) == "function") return code.indexOf('(', i).takeIf { it >= 0 }
        i = t.skipWs(t.skipAngles(i))
        val params = i
        if (t.at(i) == '(') i = t.close(i) + 1
        else if (t.at(i).isLetter() || t.at(i) == '_' || t.at(i) == '$') i += t.wordAt(i).length
        else return null
        return if (ARROW_TAIL.matchAt(code, i) != null) params else null
    }

    // ---- Python ----------------------------------------------------------------------------

    private fun python() = eachLine { p, open ->
        if (open >= 0) return@eachLine
        val m = PY_DECL.matchAt(code, p) ?: return@eachLine
        val def = m.groupValues[1].endsWith("def")
        val name = m.groups[2]!!
        val d = Decl(if (def) "function" else "class", name.value, name.range.first, name.range.last + 1, p, def)
        var i = t.skipWs(name.range.last + 1)
        if (t.at(i) == '[') i = t.skipWs(t.close(i) + 1)
        if (t.at(i) == '(') {
            d.params = i
            i = t.close(i) + 1
        }
        d.headerEnd = i
        d.end = pythonBlockEnd(p, headerColon(i))
        decls += d
    }

    /** The ':' that ends a Python header, searched from [from] outside brackets. */
    fun headerColon(from: Int): Int {
        var i = from
        while (i < code.length) {
            when (code[i]) {
                '(', '[', '{' -> i = t.close(i)
                ':' -> if (t.at(i + 1) != '=') return i
            }
            i++
        }
        return code.length - 1
    }

    /** The last offset of the indented block whose header starts at [start] and ends at [colon]. */
    fun pythonBlockEnd(start: Int, colon: Int): Int {
        val line = t.lineIndex(colon)
        if (code.substring(minOf(colon + 1, t.lineEnd(line)), t.lineEnd(line)).isNotBlank()) return t.lineEnd(line) - 1
        val indent = indentOf(t.lineIndex(start))
        var last = line
        for (k in line + 1 until t.lineCount) {
            if (t.codeLine(k).isBlank()) continue
            if (t.lineOpen[k] >= 0 || indentOf(k) > indent) last = k else break
        }
        return maxOf(t.lineEnd(last) - 1, t.lineStarts[last])
    }

    fun indentOf(line: Int): Int {
        var width = 0
        for (c in t.codeLine(line)) width = when (c) {
            ' ' -> width + 1
            '\t' -> width + 8 - width % 8
            else -> return width
        }
        return width
    }

    // ---- Go --------------------------------------------------------------------------------

    private fun go() {
        val typeGroups = HashSet<Int>()
        eachLine { p, open ->
            if (open >= 0) {
                if (open in typeGroups) goType(p, p)
                else if (typeBodies[open]?.kind == "interface") GO_INTERFACE_METHOD.matchAt(code, p)?.let { m ->
                    callable("function", m.groupValues[1], m.groups[1]!!.range.first, p, m.range.last)
                }
                return@eachLine
            }
            GO_FUNC.matchAt(code, p)?.let { m ->
                val d = callable("function", m.groupValues[2], m.groups[2]!!.range.first, p, m.range.last)
                m.groups[1]?.value?.trim()?.split(WS)?.takeIf { it.isNotEmpty() && it[0].isNotEmpty() }?.let { parts ->
                    val type = parts.last().trimStart('*').substringBefore('[')
                    d.kind = "method"
                    d.owner = type
                    if (parts.size > 1) d.receiver = parts[0] to type
                }
                return@eachLine
            }
            GO_TYPE_GROUP.matchAt(code, p)?.let { m -> typeGroups += m.range.last; return@eachLine }
            if (t.wordAt(p) == "type") goType(p, t.skipWs(p + 4))
        }
    }

    private fun goType(start: Int, at: Int) {
        val m = GO_TYPE_SPEC.matchAt(code, at) ?: return
        val kind = when (m.groupValues[2]) {
            "struct" -> "struct"
            "interface" -> "interface"
            else -> "type"
        }
        typeDecl(kind, m.groupValues[1], m.groups[1]!!.range.first, start)
    }

    // ---- shared ----------------------------------------------------------------------------

    /** Skips leading annotations or decorators (`@Name`, `@a.b.Name(...)`) from [p]. */
    private fun skipAnnotations(p: Int): Int {
        var i = p
        while (t.at(i) == '@' && t.wordAt(i + 1) != "interface") {
            i++
            while (t.isIdent(t.at(i)) || t.at(i) == '.' || t.at(i) == ':') i++
            i = t.skipSpaces(i)
            if (t.at(i) == '(') i = t.skipSpaces(t.close(i) + 1)
        }
        return i
    }

    private fun typeDecl(kind: String, name: String, nameAt: Int, start: Int, nameEnd: Int = nameAt + name.length): Decl {
        val d = Decl(kind, name.removeSurrounding("`"), nameAt, nameEnd, start, callable = false)
        extent(d, t.skipAngles(t.skipSpaces(nameEnd)))
        d.headerEnd = if (d.bodyOpen >= 0) d.bodyOpen else d.end + 1
        if (d.bodyOpen >= 0) typeBodies[d.bodyOpen] = d
        decls += d
        return d
    }

    private fun callable(kind: String, name: String, nameAt: Int, start: Int, paren: Int, nameEnd: Int = nameAt + name.length): Decl {
        val d = Decl(kind, name.removeSurrounding("`"), nameAt, nameEnd, start, callable = true)
        d.params = paren
        // An arrow function's single parameter may stand without parentheses.
        extent(d, if (t.at(paren) == '(') t.close(paren) + 1 else paren)
        decls += d
        return d
    }

    /** A constructor written in the header of [type], when [pattern] finds its '(' at [at]. */
    private fun primaryConstructor(type: Decl, at: Int, pattern: Regex) {
        val m = pattern.matchAt(code, at) ?: return
        val paren = m.range.last
        if (code[paren] != '(' || paren >= type.headerEnd) return
        val d = Decl("constructor", type.name, type.nameAt, type.nameEnd, m.groups[1]?.range?.first ?: paren, callable = true)
        d.params = paren
        d.end = t.close(paren)
        d.primary = true
        decls += d
    }

    /**
     * Measures a declaration whose header goes on at [from]: it ends at its body's closing brace, at a
     * ';', where the enclosing scope closes, or (outside Java) at a line break that does not continue
     * the header. After a '=' (an expression body) braces are stepped over instead of ending it.
     */
    private fun extent(d: Decl, from: Int) {
        var i = from
        var expression = false
        while (i < code.length) {
            when (code[i]) {
                '(', '[' -> i = t.close(i)
                '{' -> if (expression) i = t.close(i) else {
                    d.bodyOpen = i
                    d.end = t.close(i)
                    return
                }
                ';' -> { d.end = i; return }
                '}', ')', ']' -> { d.end = maxOf(i - 1, d.start); return }
                '=' -> expression = true
                '\n' -> if (t.language != Language.JAVA && !continues(i)) { d.end = maxOf(i - 1, d.start); return }
            }
            i++
        }
        d.end = maxOf(code.length - 1, d.start)
    }

    /** Whether the header goes on past the line break at [newline]. */
    private fun continues(newline: Int): Boolean {
        val line = t.lineIndex(newline)
        val before = t.codeLine(line).trim()
        if (before.isEmpty() || CONTINUED_BY_END.any { before.endsWith(it) }) return true
        var k = line + 1
        while (k < t.lineCount && t.codeLine(k).isBlank()) k++
        if (k >= t.lineCount) return false
        val after = t.codeLine(k).trim()
        return CONTINUED_BY_START.any { after.startsWith(it) && !(it[0].isLetter() && t.isIdent(after.getOrElse(it.length) { ' ' })) }
    }

    /** Parents by nesting, then owners, final kinds and Python constructors. */
    private fun settle() {
        val stack = ArrayList<Decl>()
        for (d in decls) {
            while (stack.isNotEmpty() && stack.last().end < d.start) stack.removeAt(stack.lastIndex)
            d.parent = stack.lastOrNull()
            stack += d
        }
        for (d in decls) {
            val parentType = d.parent?.takeIf { !it.callable }
            if (d.kind == "function" && parentType != null) d.kind = "method"
            if (t.language == Language.PYTHON && d.name == "__init__" && parentType != null) {
                d.kind = "constructor"
                d.name = parentType.name
            }
            d.ownerName = d.owner ?: generateSequence(d.parent) { it.parent }.filter { !it.callable }
                .map { it.name }.toList().asReversed().joinToString(".")
        }
    }

    // ---- parameters ------------------------------------------------------------------------

    private fun parameters(d: Decl): List<Parameter> {
        if (!d.callable || d.params < 0) return emptyList()
        if (t.at(d.params) != '(') return listOf(Parameter(t.wordAt(d.params)))
        val items = splitTopLevel(code, d.params + 1, t.close(d.params)).map { (a, b) -> t.plain.substring(a, b).trim().replace(WS, " ") }
            .filter { it.isNotEmpty() }
        val list = when (t.language) {
            Language.GO -> goParameters(items)
            else -> items.mapNotNull { parameter(it) }
        }
        val selfFirst = t.language == Language.PYTHON && d.parent?.callable == false && list.firstOrNull()?.name in setOf("self", "cls")
        return if (selfFirst) list.drop(1) else list
    }

    private fun parameter(item: String): Parameter? {
        var s = item.replace(ANNOTATION_PREFIX, "").trim()
        return when (t.language) {
            Language.JAVA -> {
                s = s.replace(Regex("^final\\s+"), "")
                val name = s.substringAfterLast(' ')
                Parameter(name, s.substringBeforeLast(' ', "").trim().ifEmpty { null })
            }
            Language.PYTHON -> {
                if (s == "*" || s == "/") return null
                val head = s.substringBefore('=').trim()
                Parameter(head.substringBefore(':').trim(), head.substringAfter(':', "").trim().ifEmpty { null })
            }
            else -> {
                s = s.replace(PARAMETER_MODIFIERS, "").removePrefix("...").trim()
                val colon = topLevelIndex(s, ':')
                val head = if (colon >= 0) s.substring(0, colon) else s.substringBefore('=')
                val type = if (colon >= 0) s.substring(colon + 1).let { rest -> topLevelIndex(rest, '=').let { if (it >= 0) rest.substring(0, it) else rest } } else null
                Parameter(head.trim().removeSuffix("?").trim(), type?.trim()?.ifEmpty { null })
            }
        }
    }

    /** Go lists names before their shared type: `a, b int` gives both the type int. */
    private fun goParameters(items: List<String>): List<Parameter> {
        val parts = items.map { it.split(' ', limit = 2) }
        if (parts.none { it.size == 2 }) return items.map { Parameter("", it) }
        val out = ArrayList<Parameter>()
        var type: String? = null
        for (part in parts.asReversed()) {
            if (part.size == 2) type = part[1].trim()
            out += Parameter(part[0], type)
        }
        return out.asReversed()
    }

    private fun topLevelIndex(s: String, c: Char): Int {
        var depth = 0
        s.forEachIndexed { i, ch ->
            when (ch) {
                '(', '[', '{', '<' -> depth++
                ')', ']', '}' -> depth--
                '>' -> if (i == 0 || s[i - 1] != '-' && s[i - 1] != '=') depth--
                c -> if (depth <= 0) return i
            }
        }
        return -1
    }

    companion object {
        val WS = Regex("\\s+")
        private const val KT_NAME = "(`[^`\\n]+`|[\\p{L}_][\\p{L}\\p{N}_]*)"
        private const val KT_MODS = "((?:(?:public|private|protected|internal|open|abstract|final|sealed|data|inline|value|inner|enum|" +
            "annotation|companion|override|suspend|tailrec|operator|infix|external|expect|actual|const|lateinit)\\s+)*)"
        private val KT_TYPE = Regex("$KT_MODS(fun\\s+interface|class|interface|object)\\b[ \\t]*$KT_NAME?")
        private val KT_FUN = Regex("${KT_MODS}fun\\b")
        private val KT_CONSTRUCTOR = Regex("$KT_MODS(constructor)\\s*\\(")
        private val KT_ALIAS = Regex("${KT_MODS}typealias\\s+$KT_NAME")
        private val KT_PRIMARY = Regex("(?:(?:@[\\w.]+|public|private|protected|internal)\\s+)*(constructor)?\\s*\\(")
        private val KT_LAST_NAME = Regex("$KT_NAME\\s*$")

        /** A name, captured. */
        private const val NAME = "([\\p{L}_$][\\p{L}\\p{N}_$]*)"
        private const val JAVA_MODS = "(?:(?:public|private|protected|static|final|abstract|sealed|non-sealed|strictfp|default|" +
            "synchronized|native|transient|volatile)\\s+)*"
        private val JAVA_TYPE = Regex("$JAVA_MODS(class|interface|enum|record|@interface)\\s+$NAME")
        private val JAVA_CONSTRUCTOR = Regex("$JAVA_MODS(?:<[^(){};]*>\\s*)?$NAME\\s*\\(")
        private val JAVA_RECORD = Regex("()\\(")
        private val JAVA_METHOD = Regex(
            "$JAVA_MODS(?:<[^(){};]*>\\s*)?([\\p{L}_$][\\w$.]*(?:\\s*<[^(){};=]*>)?(?:\\s*\\[\\s*])*(?:\\.\\.\\.)?)\\s+$NAME\\s*\\(",
        )

        private val SCRIPT_TYPES = listOf(
            Regex("(?:export\\s+)?(?:default\\s+)?(?:declare\\s+)?(?:abstract\\s+)?class\\s+$NAME") to "class",
            Regex("(?:export\\s+)?(?:declare\\s+)?interface\\s+$NAME") to "interface",
            Regex("(?:export\\s+)?(?:declare\\s+)?type\\s+$NAME\\s*(?:<[^\\n]*?>)?\\s*=") to "type",
            Regex("(?:export\\s+)?(?:declare\\s+)?(?:const\\s+)?enum\\s+$NAME") to "enum",
        )
        private val SCRIPT_FUNCTION = Regex("(?:export\\s+)?(?:default\\s+)?(?:declare\\s+)?(?:async\\s+)?function\\b\\s*\\*?\\s*$NAME")
        private val SCRIPT_VARIABLE = Regex("(?:export\\s+)?(?:const|let|var)\\s+$NAME\\s*(?::[^=\\n]*)?=(?!=)")
        private const val MEMBER_MODS = "(?:(?:public|private|protected|static|async|readonly|override|abstract|declare|accessor)\\s+)*"
        private val SCRIPT_MEMBER = Regex("$MEMBER_MODS\\*?\\s*(#?[\\p{L}_$][\\p{L}\\p{N}_$]*)\\s*[?!]?\\s*(?:<[^(){};=]*>)?\\s*\\(")
        private val SCRIPT_FIELD = Regex("$MEMBER_MODS(#?[\\p{L}_$][\\p{L}\\p{N}_$]*)\\s*[?!]?\\s*(?::[^=\\n]*)?=(?![=>])")
        private val ARROW_TAIL = Regex("\\s*(?::[^=;{}\\n]*)?=>")

        private val PY_DECL = Regex("(class|(?:async\\s+)?def)\\s+$NAME")

        private val GO_FUNC = Regex("func[ \\t]*(?:\\(([^()\\n]*)\\)[ \\t]*)?$NAME[ \\t]*(?:\\[[^\\]\\n]*][ \\t]*)?\\(")
        private val GO_TYPE_GROUP = Regex("type\\s*\\(")
        private val GO_TYPE_SPEC = Regex("$NAME(?:\\[\\w[^\\]\\n]*])?[ \\t]*=?[ \\t]*(?:(struct|interface)\\b)?")
        private val GO_INTERFACE_METHOD = Regex("$NAME[ \\t]*\\(")

        /** Words that look like calls (`if (`, `super(`...) or cannot name a member. */
        val KEYWORDS = setOf(
            "if", "else", "for", "while", "do", "switch", "case", "catch", "try", "finally", "return", "throw", "new", "when",
            "synchronized", "super", "this", "function", "fun", "def", "func", "class", "interface", "enum", "import", "typeof",
            "instanceof", "void", "delete", "await", "yield", "assert", "constructor", "in", "is", "as", "not", "and", "or",
            "elif", "with", "except", "raise", "lambda", "del", "from", "pass", "go", "defer", "select", "range", "async",
            "package", "val", "var",
        )

        private val CONTINUED_BY_END = listOf(",", "(", "[", "=", ":", "->", "=>", "&&", "||", "+", "-", "*", ".", "?", "|", "&", "<")
        private val CONTINUED_BY_START = listOf(
            "{", ".", "?.", "?:", ":", "=", "->", "=>", "&&", "||", "|", "&", "+", "where", "extends", "implements", "throws", "by",
        )
        private val ANNOTATION_PREFIX = Regex("@[\\w.:]+(?:\\([^()]*\\))?\\s*")
        private val PARAMETER_MODIFIERS = Regex("\\b(?:vararg|val|var|noinline|crossinline|public|private|protected|internal|readonly|override)\\s+")

        /** Ranges of [code] between [from] and [to] split at top-level commas. */
        fun splitTopLevel(code: String, from: Int, to: Int): List<Pair<Int, Int>> {
            val out = ArrayList<Pair<Int, Int>>()
            var depth = 0
            var start = from
            for (i in from until to) {
                when (code[i]) {
                    '(', '[', '{', '<' -> depth++
                    ')', ']', '}' -> depth--
                    '>' -> if (code[i - 1] != '-' && code[i - 1] != '=') depth = maxOf(depth - 1, 0)
                    ',' -> if (depth <= 0) { out += start to i; start = i + 1 }
                }
            }
            out += start to to
            return out
        }
    }
}
