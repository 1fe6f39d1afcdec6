package com.altatix.codeindexer.model

import com.altatix.client.response.TypeLink

/**
 * Resolved [TypeLink]s together with the count of unresolved references,
 * overall and per path.
 */
data class TypeResolution(
    val links: List<TypeLink>,
    val unresolved: Int,
    /** Unresolved reference count keyed by path. */
    val unresolvedByPath: Map<String, Int> = emptyMap(),
)
