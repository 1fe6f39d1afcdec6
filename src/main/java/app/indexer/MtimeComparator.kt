/*
 * Orders entries newest mtime first, compared in whole minutes.
 */
package app.indexer

import com.altatix.codeindexer.inventory.InventoryEntry

class MtimeComparator : Comparator<InventoryEntry> {
    /**
     * Files from the same minute compare equal.
     */
    override fun compare(a: InventoryEntry, b: InventoryEntry): Int =
        (b.mtime / 60_000L).compareTo(a.mtime / 60_000L)
}
