/*
 * Immutable row tying a name to a path and line, with nullable qualifier and alias; equality
 * compares all seven fields.
 */
package com.altatix.codeindexer.model

data class TypeRefRow(
  val path: String,
  val name: String,
  val line: Int,
  val kind: String,
  val qualifier: String?,
  val alias: String?,
  val family: String
)
