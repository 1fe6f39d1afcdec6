package app.indexer

import com.altatix.codeindexer.resolve.CallResolver

/** Functions always match; other callables go through the shared callee check. */
internal object KotlinRule : CallRule {
    /**
     * A function callee matches any call, qualified or not, without consulting the imports.
     */
    override fun matches(
        call: CallResolver.Call,
        caller: CallResolver.Callable,
        callee: CallResolver.Callable,
        imports: ImportTable,
    ): Boolean = if (callee.kind == "function") true
    else matchesCallee(call, caller, callee, imports)
}
