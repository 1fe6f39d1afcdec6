/*
 * Builds a sorted inventory of a tree's language files, and maps single paths onto the same
 * root-relative keys. scan walks the disk once and prunes ignored directories before descending
 * into them. entryFor applies the same file rules to one path and uses a PathCache for its
 * directory. lookup only normalizes the path and applies the name rules, without touching the
 * disk. All three produce '/'-joined keys relative to the normalized absolute root, so a key from
 * one can be matched against the others.
 */
package app.indexer

import com.altatix.codeindexer.inventory.InventoryEntry
import com.altatix.codeindexer.inventory.InventoryResult
import com.altatix.sourceparser.Language
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * Lists the files of a known language under a root, leaving out [ProjectFilters]' ignored
 * directories and lock files. Paths are root-relative with '/' separators.
 */
object InventoryScanner {
    /** A walk stops after this many files and reports itself truncated. */
    internal const val MAX_FILES = 50_000

    fun scan(root: Path): InventoryResult {
        val base = root.toAbsolutePath().normalize()
        val entries = ArrayList<InventoryEntry>()
        var truncated = false
        Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
            // The root itself is never pruned, even if its own name is in the ignored set. Files
            // in skipped subtrees are neither listed nor counted toward the cap.
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir != base && dir.fileName.toString() in ProjectFilters.getIgnoredDirectories()) FileVisitResult.SKIP_SUBTREE
                else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // walkFileTree does not follow links by default, so a symbolic link arrives here
                // as a non-regular file and is passed over, along with other special files.
                if (!attrs.isRegularFile) return FileVisitResult.CONTINUE
                // Lock files and files of no known language are dropped before the cap check, so
                // they never count toward it.
                val entry = entryOf(base, file, attrs) ?: return FileVisitResult.CONTINUE
                // The cap is checked only when a further listable file turns up. Exactly MAX_FILES
                // files is therefore reported untruncated, while the 50,001st file sets truncated
                // and ends the walk.
                if (entries.size == MAX_FILES) {
                    truncated = true
                    return FileVisitResult.TERMINATE
                }
                entries += entry
                return FileVisitResult.CONTINUE
            }

            // An unreadable root fails the whole scan, but any other unreadable entry is skipped.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                if (file == base) throw exc else FileVisitResult.CONTINUE
        })
        // Sorting makes the result independent of the file system's listing order.
        return InventoryResult(entries.sortedWith(PathComparator()), truncated)
    }

    /**
     * The root-relative key of a caller's path, absolute or relative; null when it lies outside
     * the root or is ignored. The file need not exist, so a deleted path still has its key.
     */
    fun lookup(root: Path, selected: String): String? {
        val base = root.toAbsolutePath().normalize()
        // A string the platform cannot turn into a path gives null rather than an exception.
        val given = try { Path.of(selected) } catch (e: InvalidPathException) { return null }
        // normalize removes . and .. segments, so "src/../../x" ends outside the root and is
        // refused on the next line.
        val absolute = (if (given.isAbsolute) given else base.resolve(given)).normalize()
        // The root itself has no key and also yields null.
        if (!absolute.startsWith(base) || absolute == base) return null
        val relative = base.relativize(absolute).joinToString("/")
        return relative.takeUnless { isIgnored(it) }
    }

    /** The entry of a regular, not ignored file of a known language at [relative], else null. */
    fun entryFor(root: Path, relative: String, cache: PathCache): InventoryEntry? {
        // The parent of "a/b/c.kt" is "a/b". A top-level file has the empty parent, which the
        // cache never treats as ignored.
        if (cache.isIgnoredDirectory(relative.substringBeforeLast('/', ""))) return null
        val file = root.toAbsolutePath().normalize().resolve(relative)
        val attrs = try {
            // NOFOLLOW_LINKS reads the link itself, so a symbolic link is not regular and gives
            // null, just as in scan. A missing or unreadable file also gives null.
            Files.readAttributes(file, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        } catch (e: IOException) {
            return null
        }
        return if (attrs.isRegularFile) entryOf(root.toAbsolutePath().normalize(), file, attrs) else null
    }

    /**
     * Shared by scan and entryFor so that both apply the same lock-file and language rules and
     * build the same key. Only the file name decides the language.
     */
    private fun entryOf(base: Path, file: Path, attrs: BasicFileAttributes): InventoryEntry? {
        val name = file.fileName.toString()
        if (name in ProjectFilters.getLockFiles()) return null
        val language = Language.fromPath(name) ?: return null
        val relative = base.relativize(file).joinToString("/")
        return InventoryEntry(relative, file, language, attrs.size(), attrs.lastModifiedTime().toMillis())
    }

    /**
     * Every directory segment is tested, while the last segment, the file name, is checked only
     * against the lock files. Example: "x/y/a.js" is ignored when "x" or "y" is an ignored
     * directory name.
     */
    private fun isIgnored(relative: String): Boolean =
        relative.substringAfterLast('/') in ProjectFilters.getLockFiles() ||
            relative.split('/').dropLast(1).any { it in ProjectFilters.getIgnoredDirectories() }
}
