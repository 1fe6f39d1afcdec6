package com.altatix.codeindexer.compiler

/**
 * A declaration reported by the compiler. `owners` lists who declares it; `kind` is one of
 * [TYPE], [METHOD] or [TERM].
 */
data class CompilerDefinition(
    val name: String,
    val owners: List<String>,
    val kind: String,
    val path: String,
    val line: Int,
) {
  /**
   * kind stores one of these as a plain String, which does not restrict its value.
   */
  companion object {
    const val TYPE = "type"
    const val METHOD = "method"
    const val TERM = "term"
  }
}
