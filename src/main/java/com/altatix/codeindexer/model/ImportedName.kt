package com.altatix.codeindexer.model

/**
 * An import binding: the imported `qualifier`, the imported `name`, and an optional `alias`.
 */
data class ImportedName(
  val language: String,
  val qualifier: String,
  val name: String,
  val alias: String? = null
)
