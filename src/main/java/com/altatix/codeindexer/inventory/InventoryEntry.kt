/*
 * One discovered source file: both its paths, its language, size and mtime.
 */
package com.altatix.codeindexer.inventory

import com.altatix.sourceparser.Language
import java.nio.file.Path

data class InventoryEntry(
    val path: String, // relative to root
    val absolute: Path,
    val language: Language,
    val size: Long,
    val mtime: Long,
)
