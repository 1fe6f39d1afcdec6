/*
 * Orders entries by path with case-sensitive String comparison.
 */
package app.indexer

import com.altatix.codeindexer.inventory.InventoryEntry

class PathComparator : Comparator<InventoryEntry> {
    override fun compare(a: InventoryEntry, b: InventoryEntry): Int = a.path.compareTo(b.path)
}
