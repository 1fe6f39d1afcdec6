/*
 * Reports the language ids that have no parser grammar, each with a readable reason. Ids that have
 * a grammar are left out of the result.
 */
package app.indexer

/** Which languages the parser has a grammar for. */
object LanguageIds {
    private val parsed = setOf("kotlin", "java", "javascript", "typescript", "python", "go")

    /** Language id to the reason it cannot be parsed, for each of [ids] without a grammar. */
    fun normalize(ids: Set<String>): Map<String, String> =
        ids.filter { it !in parsed }.associateWith { "no grammar for $it" }
}
