package com.altatix.codeindexer.model

/**
 * A declared symbol's row; owner "Foo" and name "bar" give qualified "Foo.bar".
 */
data class SymbolRow(
  val id: String,
  val path: String,
  val name: String,
  val owner: String,
  val kind: String,
  val callable: Boolean,
  val language: String,
  val startLine: Int,
  val endLine: Int,
  val signature: String,
  /** Declaration text; empty by default. */
  val snippet: String = ""
) {
  /**
   * Fully-qualified name (`owner.name`, or just `name` when the owner is blank).
   */
  val qualified: String get() = if (owner.isBlank()) name else "$owner.$name"
}
