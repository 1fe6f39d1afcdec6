package app.indexer

/**
 * Holds a collection of string keys and integer ids, and resolves keys to ids
 * through the injected [resolver].
 */
class LookupTable(
    private val keys: Collection<String>,
    val ids: Collection<Int>,
    private val resolver: (String) -> Int?,
) {
    /** The id that [resolver] returns for [key]. */
    fun resolve(key: String): Int? = resolver(key)
}
