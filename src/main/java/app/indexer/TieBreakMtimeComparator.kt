/*
 * Breaks ties in a primary ordering by newest mtime first.
 */
package app.indexer

import com.altatix.codeindexer.inventory.InventoryEntry

/** Primary ordering, then newest-mtime first. */
class TieBreakMtimeComparator(
    private val primary: Comparator<InventoryEntry>,
) : Comparator<InventoryEntry> {
    override fun compare(a: InventoryEntry, b: InventoryEntry): Int {
        val p = primary.compare(a, b)
        // Mtimes are compared in whole minutes, so same-minute ties still return 0.
        return if (p != 0) p else (b.mtime / 60_000L).compareTo(a.mtime / 60_000L)
    }
}
