package app.indexer

import com.altatix.codeindexer.compiler.CompilerVerdict
import com.altatix.codeindexer.resolve.CallResolver

/** Supplies a compiler verdict for a call, if any. The default supplies none. */
fun interface CallVerdicts {
    fun verdict(call: CallResolver.Call): CompilerVerdict?

    companion object {
        // Returns null for every call, meaning no compiler verdict is available.
        val DEFAULT: CallVerdicts = CallVerdicts { null }
    }
}
