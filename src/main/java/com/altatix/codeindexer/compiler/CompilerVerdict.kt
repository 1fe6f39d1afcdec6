package com.altatix.codeindexer.compiler

// Where a SCIP occurrence resolves: to a declaration in an indexed file (`Target`),
// or to something outside the index (`External`).
sealed interface CompilerVerdict {
    /**
     * Target names the indexed declaration's id and the file that holds it.
     */
    data class Target(val id: String, val path: String) : CompilerVerdict
    /**
     * A single shared instance with no location, since nothing indexed matches.
     */
    data object External : CompilerVerdict
}
