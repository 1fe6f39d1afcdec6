// Stand-in for the outside module com.altatix.sourceparser: a plain, line- and pattern-based stand-in,
// not a real multi-language parser. This file: the entry point, which joins the parts into a ParsedSource.
package com.altatix.sourceparser

import com.altatix.sourceparser.parse.Calls
import com.altatix.sourceparser.parse.Decl
import com.altatix.sourceparser.parse.Declarations
import com.altatix.sourceparser.parse.ParsedChunk
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sourceparser.parse.ParsedSymbol
import com.altatix.sourceparser.parse.References
import com.altatix.sourceparser.parse.SourceText
import java.security.MessageDigest

object SourceParser {
    private val grammars = setOf(Language.KOTLIN, Language.JAVA, Language.JAVASCRIPT, Language.TYPESCRIPT, Language.PYTHON, Language.GO)

    /** Parses one file; [path] goes into ids and rows as given. Throws for a language without a grammar. */
    fun parse(path: String, language: Language, text: String): ParsedSource {
        require(language in grammars) { "no grammar for ${language.id}" }
        val source = SourceText(text, language)
        val decls = Declarations(source).find()
        assignIds(path, source, decls)
        val calls = Calls(source, decls)
        calls.bindTypes()
        val blocks = calls.blocks()
        val symbols = decls.map { d ->
            val start = source.lineOf(d.start)
            val end = maxOf(source.lineOf(d.end), start)
            ParsedSymbol(
                id = d.id,
                name = d.name.take(300),
                owner = d.ownerName.take(300),
                kind = d.kind,
                callable = d.callable,
                language = language.id,
                path = path,
                startLine = start,
                endLine = end,
                signature = source.rawLine(start - 1).trim(),
                snippet = source.lines(start, end),
                parameters = d.parameters,
                blocks = blocks[d].orEmpty().sortedBy { it.startLine },
            )
        }
        val references = References(source, decls)
        return ParsedSource(
            symbols = symbols,
            calls = calls.calls(),
            typeRefs = references.collect(),
            chunks = chunks(path, source, decls, symbols),
            language = language,
            hasError = source.hasError,
            pkg = references.pkg(),
        )
    }

    /** Ids hash path, kind, owner, name and start line; a clash (e.g. overloads on one line) gets a counter. */
    private fun assignIds(path: String, source: SourceText, decls: List<Decl>) {
        val used = HashSet<String>()
        for (d in decls) {
            val base = "$path|${d.kind}|${d.ownerName}|${d.name}|${source.lineOf(d.start)}"
            var id = digest(base)
            var n = 2
            while (!used.add(id)) id = digest("$base|${n++}")
            d.id = id
        }
    }

    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(16).joinToString("") { "%02x".format(it) }

    /** One chunk per top-level declaration (with the comments and annotations right above it), and one for the lines before the first. */
    private fun chunks(path: String, source: SourceText, decls: List<Decl>, symbols: List<ParsedSymbol>): List<ParsedChunk> {
        val out = ArrayList<ParsedChunk>()
        val ids = HashSet<String>()
        fun add(symbol: ParsedSymbol?, kind: String, from: Int, to: Int) {
            val text = source.lines(from, to)
            if (text.isBlank()) return
            var id = "$path#$from"
            var n = 2
            while (!ids.add(id)) id = "$path#$from-${n++}"
            out += ParsedChunk(id, path, symbol?.id, symbol?.name, kind, from, to, text)
        }
        var previousEnd = 0
        for (i in decls.indices) {
            if (decls[i].parent != null) continue
            val symbol = symbols[i]
            var from = symbol.startLine
            while (from - 1 > previousEnd && leads(source.rawLine(from - 2).trim(), source.language)) from--
            if (previousEnd == 0 && from > 1) add(null, "header", 1, from - 1)
            add(symbol, symbol.kind, from, symbol.endLine)
            previousEnd = maxOf(previousEnd, symbol.endLine)
        }
        if (decls.none { it.parent == null }) add(null, "file", 1, source.lineCount)
        return out
    }

    /** A comment or annotation line that belongs to the declaration below it. */
    private fun leads(line: String, language: Language): Boolean =
        line.startsWith("@") || line.startsWith("//") || line.startsWith("/*") || line.startsWith("*") ||
            language == Language.PYTHON && line.startsWith("#")
}
