/*
 * Memoizes the ignored-directory test per directory string, so files in one directory share a
 * single split and check.
 */
package app.indexer

/** Remembers, per directory, whether it lies in an ignored directory, for the lookups of one plan. */
class PathCache(root: java.nio.file.Path) {
    private val ignored = HashMap<String, Boolean>()

    fun isIgnoredDirectory(directory: String): Boolean =
        ignored.getOrPut(directory) {
            // The empty string, which is a top-level file's directory, is never ignored.
            directory.isNotEmpty() && directory.split('/').any { it in ProjectFilters.getIgnoredDirectories() }
        }
}
