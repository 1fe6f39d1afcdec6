// Stand-in for the outside module com.altatix.sourceparser: a plain, line- and pattern-based stand-in,
// not a real multi-language parser. This file: what a parse hands out.
package com.altatix.sourceparser.parse

import com.altatix.client.response.Parameter
import com.altatix.sourceparser.Language

/** One parsed file. A plain class on purpose: callers key identity maps by it. */
class ParsedSource(
    val symbols: List<ParsedSymbol>,
    val calls: List<ParsedCall>,
    val typeRefs: List<ParsedTypeRef>,
    val chunks: List<ParsedChunk>,
    val language: Language,
    val hasError: Boolean,
    val pkg: String?,
)

/** A declaration; lines are 1-based and inclusive. */
data class ParsedSymbol(
    val id: String,
    val name: String,
    val owner: String,
    val kind: String,
    val callable: Boolean,
    val language: String,
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val snippet: String,
    val parameters: List<Parameter>,
    val blocks: List<ParsedBlock>,
)

/** A call made inside the callable [callerId]; [nameColumn] is a 0-based UTF-16 column, -1 when unknown. */
data class ParsedCall(
    val callerId: String,
    val name: String,
    val receiver: String?,
    val receiverType: String?,
    val arguments: String,
    val line: Int,
    val constructs: Boolean,
    val family: String,
    val nameLine: Int,
    val nameColumn: Int,
)

/** An import, supertype or annotation row. */
data class ParsedTypeRef(
    val name: String,
    val line: Int,
    val kind: String,
    val qualifier: String?,
    val alias: String?,
    val family: String,
)

/** A searchable piece of a file: one top-level declaration, or the lines before the first one. */
class ParsedChunk(
    val id: String,
    val path: String,
    val symbolId: String?,
    val symbolName: String?,
    val kind: String,
    val startLine: Int,
    val endLine: Int,
    val text: String,
)

/** A control block (if, for, while, when/switch, try...) in a callable's body. */
data class ParsedBlock(val kind: String = "", val startLine: Int = 0, val endLine: Int = 0)
