// Stand-in for the outside module com.altatix.sourceparser: a plain, line- and pattern-based stand-in,
// not a real multi-language parser. This file: the package, imports, supertypes and annotations.
package com.altatix.sourceparser.parse

import com.altatix.sourceparser.Language

internal class References(private val t: SourceText, private val decls: List<Decl>) {
    private val code = t.code
    private val family = t.language.family
    private val rows = ArrayList<ParsedTypeRef>()

    /** The JVM package or the Go package clause. */
    fun pkg(): String? {
        val pattern = when (t.language) {
            Language.KOTLIN, Language.JAVA -> JVM_PACKAGE
            Language.GO -> GO_PACKAGE
            else -> return null
        }
        for (line in 0 until t.lineCount) {
            if (t.lineOpen[line] >= 0) continue
            pattern.matchAt(code, t.skipSpaces(t.lineStarts[line]))?.let { return it.groupValues[1].replace("`", "") }
        }
        return null
    }

    fun collect(): List<ParsedTypeRef> {
        when (t.language) {
            Language.KOTLIN, Language.JAVA -> jvmImports()
            Language.JAVASCRIPT, Language.TYPESCRIPT -> scriptImports()
            Language.PYTHON -> pythonImports()
            Language.GO -> goImports()
            else -> {}
        }
        decls.filter { !it.callable }.forEach { supertypes(it) }
        annotations()
        return rows.sortedBy { it.line }
    }

    private fun add(name: String, offset: Int, kind: String, qualifier: String?, alias: String? = null) {
        if (name.isEmpty()) return
        rows += ParsedTypeRef(name.take(300), t.lineOf(offset), kind, qualifier?.ifEmpty { null }?.take(1024), alias?.ifEmpty { null }?.take(300), family)
    }

    /** Adds a reference written as a (possibly qualified) name: `x.Y` gives name Y, qualifier x. */
    private fun addQualified(text: String, offset: Int, kind: String) {
        val path = text.replace(Regex("\\s+"), "").substringBefore('<').substringBefore('(').substringBefore('[')
        if (!QUALIFIED.matches(path)) return
        add(path.substringAfterLast('.'), offset, kind, path.substringBeforeLast('.', "").ifEmpty { null })
    }

    private inline fun topLevelLines(visit: (p: Int) -> Unit) {
        for (line in 0 until t.lineCount) if (t.lineOpen[line] < 0) visit(t.skipSpaces(t.lineStarts[line]))
    }

    // ---- imports ---------------------------------------------------------------------------

    private fun jvmImports() = topLevelLines { p ->
        val m = JVM_IMPORT.matchAt(code, p) ?: return@topLevelLines
        val path = m.groupValues[2].replace("`", "")
        val alias = m.groups[4]?.value?.removeSurrounding("`")
        if (m.groups[3] != null) add("*", p, "import", path)
        else add(path.substringAfterLast('.'), p, "import", path.substringBeforeLast('.', ""), alias)
    }

    private fun scriptImports() {
        for (m in SCRIPT_IMPORT.findAll(code)) {
            val spec = t.quoted(m.groups[2]!!.range.first) ?: continue
            scriptBindings(code.substring(m.groups[1]!!.range.first, m.groups[1]!!.range.last + 1), spec, m.range.first)
        }
        for (m in SCRIPT_REQUIRE.findAll(code)) {
            val spec = t.quoted(m.groups[2]!!.range.first) ?: continue
            val target = m.groupValues[1]
            if (!target.startsWith("{")) add("default", m.range.first, "import", spec, target)
            else target.trim('{', '}').split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
                add(it.substringBefore(':').trim(), m.range.first, "import", spec, it.substringAfter(':', "").trim())
            }
        }
    }

    /** `X`, `{ A, B as C }`, `* as NS` or a mix, from an import clause. */
    private fun scriptBindings(clause: String, spec: String, offset: Int) {
        val braces = Regex("\\{([^}]*)}").find(clause)
        braces?.groupValues?.get(1)?.split(',')?.forEach { item ->
            val parts = item.trim().removePrefix("type ").trim().split(Regex("\\s+as\\s+"))
            add(parts[0].trim(), offset, "import", spec, parts.getOrNull(1)?.trim())
        }
        val rest = if (braces != null) clause.removeRange(braces.range) else clause
        rest.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { part ->
            if (part.startsWith("*")) add("*", offset, "import", spec, part.substringAfter("as", "").trim())
            else add("default", offset, "import", spec, part)
        }
    }

    private fun pythonImports() = topLevelLines { p ->
        PY_IMPORT.matchAt(code, p)?.let { m ->
            m.groupValues[1].split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { item ->
                val parts = item.split(Regex("\\s+as\\s+"))
                add("*", p, "import", parts[0].trim(), parts.getOrNull(1)?.trim())
            }
            return@topLevelLines
        }
        val m = PY_FROM.matchAt(code, p) ?: return@topLevelLines
        val module = m.groupValues[1]
        val at = t.skipSpaces(m.range.last + 1)
        val names = if (t.at(at) == '(') code.substring(at + 1, t.close(at))
        else code.substring(at, t.lineEnd(t.lineIndex(at))).substringBefore(';')
        names.split(',').map { it.trim().removeSuffix("\\").trim() }.filter { it.isNotEmpty() }.forEach { item ->
            val parts = item.split(Regex("\\s+as\\s+"))
            add(parts[0].trim(), p, "import", module, parts.getOrNull(1)?.trim())
        }
    }

    private fun goImports() {
        val groups = HashSet<Int>()
        for (line in 0 until t.lineCount) {
            val p = t.skipSpaces(t.lineStarts[line])
            val open = t.lineOpen[line]
            val m = when {
                open < 0 -> GO_IMPORT_GROUP.matchAt(code, p)?.let { groups += it.range.last; null } ?: GO_IMPORT.matchAt(code, p)
                open in groups -> GO_IMPORT_SPEC.matchAt(code, p)
                else -> null
            } ?: continue
            val path = t.quoted(m.groups[2]!!.range.first) ?: continue
            add("*", p, "import", path, m.groups[1]?.value)
        }
    }

    // ---- supertypes ------------------------------------------------------------------------

    private fun supertypes(d: Decl) {
        val from = d.nameEnd
        val to = minOf(d.headerEnd, code.length)
        if (from >= to) return
        when (t.language) {
            Language.KOTLIN -> {
                val colon = topLevel(from, to) { i -> code[i] == ':' } ?: return
                val end = topLevel(colon, to) { i -> code.startsWith("where", i) && !t.isIdent(t.at(i - 1)) && !t.isIdent(t.at(i + 5)) } ?: to
                items(colon + 1, end).forEach { (a, b) -> addQualified(code.substring(a, b).substringBefore(" by "), a, "supertype") }
            }
            Language.JAVA, Language.JAVASCRIPT, Language.TYPESCRIPT -> {
                val words = ArrayList<Pair<Int, String>>()
                var i = t.skipAngles(t.skipSpaces(from))
                while (true) {
                    val at = topLevel(i, to) { k -> !t.isIdent(t.at(k - 1)) && SUPER_WORDS.matchAt(code, k) != null } ?: break
                    words += at to t.wordAt(at)
                    i = at + 1
                }
                words.forEachIndexed { k, (at, word) ->
                    if (word == "permits") return@forEachIndexed
                    val end = words.getOrNull(k + 1)?.first ?: to
                    items(at + word.length, end).forEach { (a, b) -> addQualified(code.substring(a, b), a, "supertype") }
                }
            }
            Language.PYTHON -> if (d.params >= 0) items(d.params + 1, t.close(d.params)).forEach { (a, b) ->
                val item = code.substring(a, b)
                if ('=' !in item && !item.trim().startsWith("*")) addQualified(item, a, "supertype")
            }
            else -> {}
        }
    }

    /** The first offset in [from, to) outside brackets and generics where [test] holds. */
    private inline fun topLevel(from: Int, to: Int, test: (Int) -> Boolean): Int? {
        var depth = 0
        var i = from
        while (i < to) {
            when (code[i]) {
                '(', '[', '{' -> i = t.close(i)
                '<' -> depth++
                '>' -> if (code[i - 1] != '-') depth--
                else -> if (depth <= 0 && test(i)) return i
            }
            i++
        }
        return null
    }

    /** Non-blank comma-separated items in [from, to), each as its first non-blank offset and end. */
    private fun items(from: Int, to: Int): List<Pair<Int, Int>> =
        Declarations.splitTopLevel(code, from, to).map { (a, b) -> t.skipWs(a).coerceAtMost(b) to b }.filter { (a, b) -> code.substring(a, b).isNotBlank() }

    // ---- annotations -----------------------------------------------------------------------

    private fun annotations() {
        when (t.language) {
            Language.KOTLIN, Language.JAVA, Language.JAVASCRIPT, Language.TYPESCRIPT -> for (m in ANNOTATION.findAll(code)) {
                val name = m.groups[2] ?: m.groups[1]!!
                if (name.value != "interface") addQualified(name.value, m.range.first, "annotation")
            }
            Language.PYTHON -> topLevelLines { p -> DECORATOR.matchAt(code, p)?.let { addQualified(it.groupValues[1], p, "annotation") } }
            else -> {}
        }
    }

    private companion object {
        const val ID = "[\\p{L}_$][\\p{L}\\p{N}_$]*"
        val QUALIFIED = Regex("$ID(?:\\.$ID)*")
        val JVM_PACKAGE = Regex("package\\s+([\\p{L}_`][\\w.`]*)")
        val GO_PACKAGE = Regex("package\\s+($ID)")
        val JVM_IMPORT = Regex("import\\s+(static\\s+)?([\\p{L}_`$][\\w`$]*(?:\\.[\\p{L}_`$][\\w`$]*)*)(\\.\\*)?(?:\\s+as\\s+(`[^`\\n]+`|$ID))?")
        val SCRIPT_IMPORT = Regex("(?m)^[ \\t]*import\\s+(?:type\\s+)?([\\p{L}_$*{][^;'\"`]*?)\\s*\\bfrom\\s*(['\"])")
        val SCRIPT_REQUIRE = Regex("\\b(?:const|let|var)\\s+($ID|\\{[^}]*})\\s*=\\s*require\\s*\\(\\s*(['\"])")
        val PY_IMPORT = Regex("import\\s+([^\\n;]+)")
        val PY_FROM = Regex("from\\s+(\\.*[\\w.]*)\\s+import\\b")
        val GO_IMPORT = Regex("import\\s+($ID|\\.|_)?\\s*([\"`])")
        val GO_IMPORT_GROUP = Regex("import\\s*\\(")
        val GO_IMPORT_SPEC = Regex("($ID|\\.|_)?\\s*([\"`])")
        val SUPER_WORDS = Regex("(extends|implements|permits)\\b")
        val ANNOTATION = Regex("(?<![\\w$@.`])@($ID(?:\\.$ID)*)(?::($ID(?:\\.$ID)*))?")
        val DECORATOR = Regex("@($ID(?:\\.$ID)*)")
    }
}
