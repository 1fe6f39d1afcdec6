package com.altatix.codeindexer.model

/**
 * Data class equality compares every field, including `kind` with its empty default.
 */
data class Declaration(
    val id: String,
    val name: String,
    val owner: String,
    val path: String,
    val callable: Boolean,
    // `family` is a coarse kind; `kind` is the specific identity inside the family,
    // "" when not known.
    val family: String,
    val kind: String = "",
)
