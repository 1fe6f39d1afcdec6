/*
 * Shares one instance among equal strings.
 */
package app.indexer

import java.util.HashMap

class StringInterner {
    private val interned = HashMap<String, String>()

    /**
     * putIfAbsent returns the earlier instance, or null when s is new, so s is returned.
     */
    fun intern(s: String): String = interned.putIfAbsent(s, s) ?: s
}
