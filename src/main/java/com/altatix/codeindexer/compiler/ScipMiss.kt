package com.altatix.codeindexer.compiler

// A call site that no SCIP occurrence matched, with the reason and what was seen there instead.
data class ScipMiss(
    val path: String,
    val line: Int,
    val name: String,
    val reason: Reason,
    val seen: String,
) {
    /**
     * Each reason is read together with `seen`, which records what was found instead.
     */
    enum class Reason { NOTHING_THERE, OTHER_NAME, NOT_A_CALLABLE }
}
