/*
 * Streams a root's changed paths from a git log subprocess. open starts the process, take reads
 * its output, and close destroys the process, so callers must close it. Standard error is
 * discarded.
 */
package app.indexer

import java.nio.file.Files
import java.nio.file.Path

/** The root's recently changed paths, newest first, read from its git history. */
class SourceCache private constructor(private val process: Process) : AutoCloseable {

    /** Up to [n] root-relative paths; a path changed in several commits is listed each time. */
    fun take(n: Int): List<String> =
        process.inputStream.bufferedReader().lineSequence().filter { it.isNotBlank() }.take(n).toList()

    override fun close() {
        process.destroy()
    }

    companion object {
        /** Null when the root is not the top of a git checkout. */
        fun open(root: Path): SourceCache? {
            // Only a .git entry directly in the root counts, so a subdirectory of a checkout gets
            // null.
            if (!Files.exists(root.resolve(".git"))) return null
            // An empty --pretty format prints no commit headers and leaves only the changed file
            // names, separated by blank lines that take filters out.
            val process = ProcessBuilder("git", "-C", root.toString(), "log", "--name-only", "--relative", "--pretty=format:")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            return SourceCache(process)
        }
    }
}
