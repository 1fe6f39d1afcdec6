package com.altatix.codeindexer

import com.altatix.client.response.IndexStats
import app.indexer.MigrationStep

/**
 * Result of one indexing run.
 */
data class IndexOutcome(
    val stats: IndexStats,
    val unresolved: Int,
    val truncated: Boolean,
    val unavailable: Map<String, String>,
    val scanId: String,
    val changed: Boolean = true,
    val phases: Map<String, Long> = emptyMap(),
    val previous: String? = null,
    val graph: MigrationStep? = null,
    val searchPending: Boolean = false,
)
