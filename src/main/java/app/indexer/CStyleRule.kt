package app.indexer

import com.altatix.codeindexer.resolve.CallResolver

/** Functions match only unqualified calls; other callables go through the shared callee check. */
internal object CStyleRule : CallRule {
    /**
     * A function callee matches only calls that isUnqualified accepts, whatever the imports say.
     */
    override fun matches(
        call: CallResolver.Call,
        caller: CallResolver.Callable,
        callee: CallResolver.Callable,
        imports: ImportTable,
    ): Boolean = if (callee.kind == "function") call.isUnqualified()
    else matchesCallee(call, caller, callee, imports)
}
