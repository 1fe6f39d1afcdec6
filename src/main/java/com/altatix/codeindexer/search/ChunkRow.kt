package com.altatix.codeindexer.search

/**
 * One selected chunk row with its line range, optional symbol and text.
 */
data class ChunkRow(
    val id: String,
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val symbolId: String?,
    val symbolName: String?,
    val kind: String,
    val language: String,
    val text: String,
)
