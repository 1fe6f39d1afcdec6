package com.altatix.codeindexer.compiler

/**
 * The outcome of a compiler-linkage attempt: a verdict per key, the hashes of what the compiler
 * saw, the tallies of what could not be linked, and the definitions the compiler reported.
 */
data class CompilerCalls(
    val indexer: String,
    val tool: String,
    val hashes: Map<String, String>,
    val verdicts: Map<String, CompilerVerdict>,
    // tallies of what could not be linked
    val ambiguous: Int = 0,
    val unmatched: Int = 0,
    val stale: Int = 0,
    val definitions: List<CompilerDefinition> = emptyList(),
) {
  /**
   * Counted from verdicts on each read, unlike the passed-in ambiguous, unmatched and stale
   * tallies; any Target counts, whatever it carries.
   */
  val linked: Int
    get() = verdicts.values.count { it is CompilerVerdict.Target }

  /**
   * Matched by equality rather than by type.
   */
  val external: Int
    get() = verdicts.values.count { it == CompilerVerdict.External }

  companion object {
    // Joins the three parts with "|" into a verdict key.
    fun buildKey(callerId: String, line: Int, name: String) = "$callerId|$line|$name"
  }
}
