package app.indexer

import com.altatix.codeindexer.inventory.InventoryEntry

/** Orders entries by their rank; entries without a rank go last. */
class RankComparator(private val ranks: Map<String, Int>) : Comparator<InventoryEntry> {
    /**
     * Unranked paths count as Int.MAX_VALUE, so they tie with each other.
     */
    override fun compare(a: InventoryEntry, b: InventoryEntry): Int =
        (ranks[a.path] ?: Int.MAX_VALUE).compareTo(ranks[b.path] ?: Int.MAX_VALUE)
}
