/*
 * The inventoried entries, and whether the listing was marked truncated.
 */
package com.altatix.codeindexer.inventory

data class InventoryResult(
    val entries: List<InventoryEntry>,
    val truncated: Boolean,
)
