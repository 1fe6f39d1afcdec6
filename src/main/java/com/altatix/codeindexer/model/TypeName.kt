package com.altatix.codeindexer.model

/**
 * A type declaration: the type's name, kind, optional package and enclosing `owner`.
 */
data class TypeName(
  val language: String,
  val name: String,
  val kind: String,
  val pkg: String? = null,          // package, if any
  val owner: String = ""
)
