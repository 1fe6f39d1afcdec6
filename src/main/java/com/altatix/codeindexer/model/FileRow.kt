package com.altatix.codeindexer.model

/**
 * `hasError` and `pkg` have defaults, so positional construction may stop after `skipped`.
 */
data class FileRow(
    val path: String,
    val language: String,
    val size: Long,
    val mtime: Long,
    val hash: String,
    val lines: Int,
    // null when indexed; otherwise why it was skipped.
    val skipped: String?,
    // The per-file parse came back with errors.
    val hasError: Boolean = false,
    // The enclosing package this file's declarations belong to; null in languages/files without one.
    val pkg: String? = null,
)
