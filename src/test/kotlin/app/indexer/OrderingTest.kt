/*
 * These tests build InventoryEntry values that differ only in path and mtime, and check the order
 * that prioritize and the comparators give them.
 */
package app.indexer

import com.altatix.codeindexer.inventory.InventoryEntry
import com.altatix.sourceparser.Language
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** ChangeTracker's ordering and the comparators that order a load. */
class OrderingTest {
    private fun entry(path: String, mtime: Long = 0) = InventoryEntry(path, Path.of(path), Language.KOTLIN, 1, mtime)

    @Test
    fun `changed paths come first, then their directories, then files named by a changed word`() {
        val tracker = ChangeTracker()
        val entries = listOf("z/Other.kt", "a/Readme.kt", "b/UserRepo.kt", "a/Edited.kt", "c/Last.kt").map { entry(it) }
        // Before setEnabled(true), added paths are dropped, so drain returns nothing.
        tracker.addPendingPath("a/Edited.kt")
        assertTrue(tracker.drain().isEmpty())

        tracker.setEnabled(true)
        tracker.addPendingPath("a/Edited.kt")
        tracker.addPendingPath(" ")
        // Of the words "a", "UserRepo" and "id", only the lowercased "userrepo" becomes a name
        // term.
        tracker.addWordsFrom("a UserRepo id")
        val changes = tracker.drain()
        assertEquals(setOf("userrepo"), changes.nameTerms)
        // The changed path comes first, then the rest of its directory a/, then the file whose
        // name matches the term. The remaining files keep their input order, z before c.
        assertEquals(listOf("a/Edited.kt", "a/Readme.kt", "b/UserRepo.kt", "z/Other.kt", "c/Last.kt"), tracker.prioritize(entries, changes).map { it.path })
        assertTrue(tracker.drain().isEmpty())
        // When no entry matches the changes, the very same list instance is returned.
        assertSame(entries, tracker.prioritize(entries, ChangeTracker.ChangeSets(setOf("q/None.kt"), emptySet())))
    }

    @Test
    fun `the comparators order by path, newest minute first, and rank before minute`() {
        // Path order is case-sensitive: "B.kt" comes before "a.kt".
        assertEquals(listOf("B.kt", "a.kt"), listOf(entry("a.kt"), entry("B.kt")).sortedWith(PathComparator()).map { it.path })
        val old = entry("old", 60_000)
        val sameMinute = entry("same", 119_999)
        val newer = entry("new", 120_000)
        // Mtimes are compared by the minute: 60_000 and 119_999 both fall in minute 1, while
        // 120_000 is in minute 2, so "new" leads.
        assertEquals(listOf("new", "old", "same"), listOf(old, sameMinute, newer).sortedWith(MtimeComparator()).map { it.path })
        val ranked = TieBreakMtimeComparator(RankComparator(mapOf("same" to 0)))
        // Rank 0 puts "same" ahead of the newer "new"; the entries without a rank then follow in
        // mtime order.
        assertEquals(listOf("same", "new", "old"), listOf(old, newer, sameMinute).sortedWith(ranked).map { it.path })
    }
}
