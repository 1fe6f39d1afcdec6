/*
 * Supplies a call rule that adds no check of its own and defers every decision to matchesCallee.
 * Ruby reuses the same object.
 */
package app.indexer

import com.altatix.codeindexer.resolve.CallResolver

/** Every callable goes through the shared callee check. */
internal object DefaultRule : CallRule {
    override fun matches(
        call: CallResolver.Call,
        caller: CallResolver.Callable,
        callable: CallResolver.Callable,
        table: ImportTable,
    ): Boolean = matchesCallee(call, caller, callable, table)
}

/** Nothing tells Ruby's calls apart, so Ruby takes the shared callee check too. */
internal val RubyRule: CallRule = DefaultRule
