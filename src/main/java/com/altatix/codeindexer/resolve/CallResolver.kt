/*
 * Turns extracted call sites into `call` and `data` flow edges between known callables. `resolve`
 * builds one `CallableIndex`, splits the calls into chunks for `ParallelRunner`, and resolves each
 * chunk with `resolveCalls`; it then merges the partial results, dropping repeated edge ids. For
 * each call the compiler verdict is checked first, and otherwise `resolveCall` tries these matches
 * in turn: constructor owner, receiver type, same owner, then unique name under the language's
 * `CallRule`. Unresolved calls are counted per file path, and calls marked external are counted
 * separately.
 */
package com.altatix.codeindexer.resolve

import com.altatix.client.response.FlowEdge
import com.altatix.codeindexer.compiler.CompilerVerdict
import app.indexer.CallRule
import app.indexer.CallVerdicts
import app.indexer.Hashing
import app.indexer.ImportTable
import app.indexer.ParallelRunner
import app.indexer.isUnqualified
import app.indexer.sameScope

object CallResolver {
    /**
     * One call site. When `constructs` is set, `name` holds the constructed owner's name rather
     * than a method name, and `family` picks the language-specific lookup groups.
     */
    data class Call(
        val callerId: String,
        val name: String,
        val receiver: String?,
        val receiverType: String?,
        val arguments: String,
        val line: Int,
        val constructs: Boolean,
        val family: String,
        // Path of the file the call was found in; unresolved calls are counted per path.
        val path: String = "",
    )

    /**
     * A call target. `owner` is matched by exact value or dotted suffix, and a `kind` of
     * "constructor" places it in the constructor index.
     */
    data class Callable(
        val id: String,
        val name: String,
        val owner: String,
        val kind: String,
        val family: String,
        val path: String = "",
    )

    /**
     * `external` counts calls the verdict placed outside the project; these appear in neither
     * `edges` nor `unresolved`.
     */
    data class Result(
        val edges: List<FlowEdge>,
        val unresolved: Int,
        // Caller-file path -> count of calls that could not be resolved. Keyed by `Call.path`.
        val unresolvedByPath: Map<String, Int> = emptyMap(),
        val external: Int = 0,
    )

    // Resolves calls to target callables in parallel chunks and collects the deduplicated
    // `call` edges and, for calls with arguments, `data` edges.
    fun resolve(
        callables: List<Callable>,
        calls: List<Call>,
        parallelism: Int = ParallelRunner.parallelism,
        verdicts: CallVerdicts = CallVerdicts.DEFAULT,
        imports: ImportTable = ImportTable.empty(),
    ): Result {
        /**
         * Built once and only read by every chunk, so the chunks share no mutable state.
         */
        val index = CallableIndex(callables)
        val partials = ParallelRunner
            .mapChunked(calls, parallelism) { batch -> resolveCalls(index, batch, verdicts, imports) }
        val edges = LinkedHashMap<String, FlowEdge>()
        val unresolvedByPath = HashMap<String, Int>()
        var unresolved = 0
        var external = 0
        partials.forEach { partial ->
            partial.edges.forEach { edge -> edges.putIfAbsent(edge.id, edge) }
            partial.unresolvedByPath.forEach { (path, count) -> unresolvedByPath.merge(path, count, Int::plus) }
            unresolved += partial.unresolved
            external += partial.external
        }
        return Result(edges.values.toList(), unresolved, if (unresolved == 0) emptyMap() else unresolvedByPath, external)
    }

    private class PartialResult(
        val edges: List<FlowEdge>,
        val unresolved: Int,
        val unresolvedByPath: Map<String, Int>,
        val external: Int,
    )

    private fun resolveCalls(
        index: CallableIndex,
        calls: List<Call>,
        verdicts: CallVerdicts,
        imports: ImportTable,
    ): PartialResult {
        val edges = LinkedHashMap<String, FlowEdge>()
        var unresolved = 0
        var external = 0
        val unresolvedByPath = HashMap<String, Int>()
        calls.forEach { call ->
            val caller = index.byId[call.callerId] ?: return@forEach
            val resolved = when (val verdict = verdicts.verdict(call)) {
                // Resolved outside the project: counted as external, not unresolved, and no heuristic.
                is CompilerVerdict.External -> {
                    external++
                    return@forEach
                }
                // If the compiler's target is not in the index, fall through to the heuristic.
                is CompilerVerdict.Target ->
                    index.byId[verdict.id]?.let { it to "compiler" } ?: resolveCall(call, caller, index, imports)
                else -> resolveCall(call, caller, index, imports)
            } ?: run {
                // A null from the compiler branch or from the heuristics ends up here.
                unresolved++
                // Count the unresolved call against the file it came from.
                unresolvedByPath.merge(call.path, 1, Int::plus)
                return@forEach
            }
            val (callable, reason) = resolved
            // The key joins caller, target and line, so repeated calls from one caller to one
            // target on the same line collapse into one edge. The `call` and `data` edges share
            // the key and differ only by prefix.
            val key = Hashing.digest("${call.callerId}|${callable.id}|${call.line}")
            edges.putIfAbsent("call-$key", FlowEdge("call-$key", call.callerId, callable.id, "call", call.name, reason, call.line))
            val arguments = call.arguments.trim()
            if (arguments.isNotBlank()) {
                edges.putIfAbsent(
                    "data-$key",
                    FlowEdge("data-$key", call.callerId, callable.id, "data", arguments.take(55), "direct-arguments", call.line),
                )
            }
        }
        return PartialResult(edges.values.toList(), unresolved, unresolvedByPath, external)
    }

    private fun resolveCall(
        call: Call,
        caller: Callable,
        index: CallableIndex,
        imports: ImportTable,
    ): Pair<Callable, String>? {
        // Constructor calls are matched by owner only. For example, the name "a.Foo" looks in the
        // "Foo" bucket and accepts owner "a.Foo" or "x.a.Foo".
        if (call.constructs) {
            val ownerName = call.name.takeIf { it.isNotBlank() } ?: return null
            val ownerSuffix = ".$ownerName"
            val sameOwner = ArrayList<Callable>(2)
            index.constructorsByOwnerAndFamily[ownerName.substringAfterLast('.')]
                ?.get(call.family)
                ?.forEach { candidate ->
                    if (
                        candidate.id != caller.id &&
                        (candidate.owner == ownerName || candidate.owner.endsWith(ownerSuffix))
                    ) {
                        sameOwner += candidate
                        // A second fitting constructor makes the call ambiguous, so nothing is
                        // resolved.
                        if (sameOwner.size > 1) return null
                    }
                }
            return sameOwner.firstOrNull()?.let { it to "constructor" }
        }
        val group = index.byNameAndFamily[call.name]?.get(call.family) ?: return null
        // The caller is left out of the count when it shares the name and family. For example, a
        // group of 2 that contains the caller gives 1 candidate.
        val candidateCount = group.callables.size - if (caller.name == call.name && caller.family == call.family) 1 else 0
        if (candidateCount == 0) return null
        val knownType = call.receiverType?.takeIf { it.isNotBlank() }
        val namedReceiver = call.receiver?.takeIf { it.isNotBlank() }
        // In go a call is unqualified exactly when it has no receiver.
        val unqualified = if (call.family == "go") namedReceiver == null else call.isUnqualified()
        // An explicit receiver type wins. The receiver's name is used as a type only when the call
        // is qualified.
        val receiverType = knownType ?: namedReceiver?.takeIf { !unqualified }
        if (receiverType != null) {
            val receiverSuffix = ".$receiverType"
            val receiverMatches = ArrayList<Callable>(2)
            val receiverSimpleName = receiverType.substringAfterLast('.')
            group.byOwnerSimpleName[receiverSimpleName]?.forEach { candidate ->
                if (
                    candidate.id != caller.id &&
                    (candidate.owner == receiverType || candidate.owner.endsWith(receiverSuffix))
                ) {
                    receiverMatches += candidate
                    if (receiverMatches.size > 1) return@forEach
                }
            }
            // The receiver match is used only when exactly one candidate fitted. With zero or
            // several, `singleOrNull` gives null.
            val receiverMatch = receiverMatches.singleOrNull()
            if (receiverMatch != null) return receiverMatch to "receiver-type"
            // When the type came only from the receiver's name, the other strategies are still
            // tried.
            if (knownType != null) return null // source-known receiver has no safe alternate
        }
        // A call without a qualifying receiver is first matched against the single same-scope
        // member declared on the caller's own owner. Only when there is no such member do we
        // fall through to the unique-name match.
        if (unqualified) {
            // `singleOrNull` with a predicate returns null for zero or several matches, so an
            // ambiguous owner falls through.
            group.byOwner[caller.owner]?.singleOrNull { candidate ->
                candidate.id != caller.id && caller.sameScope(candidate)
            }?.let { return it to "same-owner" }
        }
        // A unique-name match requires exactly one candidate other than the caller across the
        // whole name group.
        if (candidateCount != 1) return null
        // The language rule decides whether the lone candidate is reachable from the caller, given
        // the import table.
        val rule = CallRule.forLanguage(call.family)
        return group.callables.singleOrNull { candidate ->
            candidate.id != caller.id &&
                rule.matches(
                    call = call,
                    caller = caller,
                    callable = candidate,
                    table = imports,
                )
        }?.let { it to "unique-name" }
    }

    private class CallableIndex(callables: List<Callable>) {
        val byId = callables.associateBy(Callable::id)
        /**
         * Maps name, then family, to an `OwnerGroup` that holds those callables.
         */
        val byNameAndFamily = callables.groupBy(Callable::name)
            .mapValues { it.value.groupBy(Callable::family).mapValues { (_, group) -> OwnerGroup(group) } }
        /**
         * Only constructors, keyed by the simple owner name (the text after the last dot) and then
         * by family.
         */
        val constructorsByOwnerAndFamily = callables
            .filter { it.kind == "constructor" }
            .groupBy { it.owner.substringAfterLast('.') }
            .mapValues { (_, group) -> group.groupBy(Callable::family) }
    }

    /**
     * Two views of one name-and-family group: by full owner for same-owner lookups, and by simple
     * owner name for receiver-suffix lookups.
     */
    private class OwnerGroup(val callables: List<Callable>) {
        val byOwner = callables.groupBy(Callable::owner)
        val byOwnerSimpleName = callables.groupBy { it.owner.substringAfterLast('.') }
    }

}
