package com.altatix.codeindexer.model

import com.altatix.sourceparser.parse.ParsedSource

/** Index change set: parsed files, touched rows, skipped rows, removed paths, metadata. */
data class IndexChanges(
  /** Newly parsed files with their rows. */
  val parsed: List<Pair<FileRow, ParsedSource>>,
  val touched: List<FileRow>,
  val skipped: List<FileRow>,
  val removed: Collection<String>,
  val meta: Map<String, String>,
  /** True when this change set covers everything. */
  val everything: Boolean = false,
)
