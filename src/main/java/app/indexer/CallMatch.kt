package app.indexer

import com.altatix.codeindexer.resolve.CallResolver

/**
 * True when [call] carries no explicit qualifier: a bare name, or a `this`/`self` receiver
 * (member access on the implicit instance).
 */
fun CallResolver.Call.isUnqualified(): Boolean = receiver == null || receiver == "this" || receiver == "self"

/**
 * True when both callables share an [owner][CallResolver.Callable.owner]. When either of them is a
 * free function (`kind == "function"`) and both paths are known, they must also share the same file.
 */
fun CallResolver.Callable.sameScope(other: CallResolver.Callable): Boolean {
    // Owner equality is required first. No path can make callables with different owners share
    // scope.
    if (other.owner != owner) return false
    // An empty path counts as unknown. In that case the file check is skipped and equal owners
    // suffice, even for free functions.
    if ((kind == "function" || other.kind == "function") && path.isNotEmpty() && other.path.isNotEmpty()) {
        return other.path == path
    }
    return true
}

/**
 * The callee match: [caller] and [callable] agree on [sameScope], the callable sits in the
 * call's own file (`path == call.path`), or the simple name of the callable's owner is imported
 * in the call's file.
 */
fun matchesCallee(
    call: CallResolver.Call,
    caller: CallResolver.Callable,
    callable: CallResolver.Callable,
    table: ImportTable,
): Boolean = caller.sameScope(callable) || (callable.path.isNotEmpty() && callable.path == call.path) ||
    table.containsName(call.path, callable.owner.substringAfterLast('.'))
