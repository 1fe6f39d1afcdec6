package app.indexer

import com.altatix.codeindexer.inventory.InventoryEntry
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Collects changed paths and words while enabled and uses them to reorder inventory entries.
 * Entries are only reordered, never dropped.
 */
class ChangeTracker {
    @Volatile
    private var enabled = false

    private val pendingPaths = ConcurrentLinkedQueue<String>()
    private val pendingWords = ConcurrentLinkedQueue<String>()

    /**
     * Disabling happens before the clear and enabling after it, so nothing is added between the
     * clear and the state change.
     */
    fun setEnabled(value: Boolean) {
        if (!value) enabled = false
        pendingPaths.clear()
        pendingWords.clear()
        if (value) enabled = true
    }

    fun addPendingPath(path: String) {
        // Blank paths are ignored.
        if (!enabled || path.isBlank()) return
        pendingPaths.add(path)
    }

    /**
     * Words are lowercased and must be at least 3 characters: "Foo id x_y" yields "foo" and "x_y".
     */
    fun addWordsFrom(text: String) {
        if (!enabled) return
        WORD_PATTERN.findAll(text)
            .map { it.value.lowercase() }
            .filter { it.length >= 3 }
            .forEach { pendingWords.add(it) }
    }

    /**
     * Duplicates collapse, keeping first-seen order. Items added during draining may land here or
     * in the next drain.
     */
    fun drain(): ChangeSets {
        val paths = LinkedHashSet<String>()
        val words = LinkedHashSet<String>()
        while (true) {
            val p = pendingPaths.poll() ?: break
            paths.add(p)
        }
        while (true) {
            val w = pendingWords.poll() ?: break
            words.add(w)
        }
        return ChangeSets(paths, words)
    }

    /**
     * Reorders [entries]: exact changed paths first, then files in the same directories,
     * then files whose name contains a changed word, then the rest. Returns [entries]
     * unchanged when nothing matches.
     */
    fun prioritize(
        entries: List<InventoryEntry>,
        changes: ChangeSets,
    ): List<InventoryEntry> {
        if (changes.isEmpty() || entries.isEmpty()) return entries
        // A path without '/' has directory "", so one changed top-level file ranks every top-level
        // entry 1.
        val dirPaths = changes.exactPaths.map { it.substringBeforeLast('/', "") }.toSet()

        fun rankOf(entry: InventoryEntry): Int = when {
            entry.path in changes.exactPaths -> 0
            entry.path.substringBeforeLast('/', "") in dirPaths -> 1
            // Terms match only the lowercased file name, never its directory.
            changes.nameTerms.isNotEmpty() && changes.nameTerms.any { entry.path.lowercase().substringAfterLast('/').contains(it) } -> 2
            else -> 3
        }

        val ranked = entries.map { rankOf(it) to it }
        // Returns the same list instance, skipping the sort.
        if (ranked.all { it.first == 3 }) return entries
        // Stable: entries with equal rank preserve original relative order because sortedBy is stable in Kotlin.
        return ranked.sortedBy { it.first }.map { it.second }
    }

    class ChangeSets(
        val exactPaths: Set<String>,
        val nameTerms: Set<String>,
    ) {
        fun isEmpty(): Boolean = exactPaths.isEmpty() && nameTerms.isEmpty()
    }

    companion object {
        private val WORD_PATTERN = Regex("[A-Za-z0-9_]+")
    }
}
