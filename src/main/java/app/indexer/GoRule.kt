/*
 * Decides whether a Go call may target a callee: non-function callables use the shared
 * matchesCallee check, while functions match by directory.
 */
package app.indexer

import com.altatix.codeindexer.resolve.CallResolver

/** Receiverless functions are directory-scoped; a qualifier must reach the callee's directory. */
internal object GoRule : CallRule {
    override fun matches(
        call: CallResolver.Call,
        caller: CallResolver.Callable,
        callee: CallResolver.Callable,
        imports: ImportTable,
    ): Boolean {
        if (callee.kind != "function") return matchesCallee(call, caller, callee, imports)
        val receiver = call.receiver?.takeIf { it.isNotBlank() }
        // Directory part of the callee path, or empty without a slash, so "a/b/f.go" gives "a/b".
        val pkg = callee.path.substringBeforeLast('/', "")
        return when {
            // A blank receiver counts as none; then an empty path on either side matches,
            // otherwise both files must share a directory.
            receiver == null -> callee.path.isEmpty() || call.path.isEmpty() ||
                call.path.substringBeforeLast('/', "") == pkg
            else -> imports.matchesSuffix(call.path, receiver, pkg)
        }
    }
}
