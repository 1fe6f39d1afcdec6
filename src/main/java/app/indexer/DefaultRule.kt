package app.indexer

import com.altatix.codeindexer.resolve.CallResolver

/** Every callable goes through the shared callee check. */
internal object DefaultRule : CallRule {
    override fun matches(
        call: CallResolver.Call,
        caller: CallResolver.Callable,
        callee: CallResolver.Callable,
        imports: ImportTable,
    ): Boolean = matchesCallee(call, caller, callee, imports)
}

/** Nothing tells Ruby's calls apart, so Ruby takes the shared callee check too. */
internal val RubyRule: CallRule = DefaultRule
