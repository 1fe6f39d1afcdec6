package app.indexer

import com.altatix.codeindexer.resolve.CallResolver

/**
 * How a call resolves to a specific callable, given a language's call semantics.
 *
 * Rules are picked per language by [RuleRegistry]:
 * - [KotlinRule] for Kotlin.
 * - [CStyleRule] for Java, JS and Rust.
 * - [GoRule] for Go.
 * - [RubyRule] for Ruby.
 * - [DefaultRule] for any other language.
 */
interface CallRule {
    /** True when [callable] should be treated as the callee of [call] made from [caller]. */
    fun matches(call: CallResolver.Call, caller: CallResolver.Callable, callable: CallResolver.Callable, table: ImportTable): Boolean

    /** Maps a language name to its rule, falling back to [DefaultRule]. */
    companion object RuleRegistry {
        /**
         * Java, JS and Rust share one CStyleRule object, so changing it changes all three.
         */
        private val rules = mapOf(
            "kotlin" to KotlinRule,
            "java" to CStyleRule,
            "js" to CStyleRule,
            "rust" to CStyleRule,
            "go" to GoRule,
            "ruby" to RubyRule,
        )

        /**
         * The lookup is case-sensitive. Any name not listed, such as "Kotlin", gets DefaultRule.
         */
        fun forLanguage(language: String): CallRule = rules[language] ?: DefaultRule
    }
}
