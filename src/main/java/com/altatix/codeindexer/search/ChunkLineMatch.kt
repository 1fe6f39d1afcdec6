package com.altatix.codeindexer.search

/**
 * One matched line inside an indexed chunk. `symbol` may be null.
 * `declarationLike` flags whether the matched line looks like a declaration.
 */
data class ChunkLineMatch(
    val path: String,
    val line: Int,
    val kind: String,
    val symbol: String?,
    val preview: String,
    val declarationLike: Boolean,
)
