package com.altatix.codeindexer.compiler

/**
 * Summary of one compiler-linkage attempt: when it ran, over how many files, and its tallies.
 */
data class CompilerRun(
    val indexer: String,
    val tool: String,
    val ranAt: Long,
    val files: Int,
    val linked: Int,
    val external: Int,
    val ambiguous: Int,
    val unmatched: Int,
    val stale: Int,
)
