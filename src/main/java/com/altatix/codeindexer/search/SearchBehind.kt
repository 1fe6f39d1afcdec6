package com.altatix.codeindexer.search

import com.altatix.client.Json

/**
 * Opaque follow-up state for a search, serialized as JSON via [encode] and read back via [Companion.decode].
 */
data class SearchBehind(
    /** Identifier of the prior search this state refers to. */
    val base: String? = null,
    /** Paths carried along with the prior search. */
    val paths: Set<String> = emptySet(),
) {
    fun encode(): String = Json.write(this)

    companion object {
        /**
         * Decodes a `behind` string back into a [SearchBehind]. Null, blank or unparseable
         * input, or a decoded value with a null or blank base, yields null.
         */
        fun decode(behind: String?): SearchBehind? {
            val raw = behind?.ifBlank { null } ?: return null
            val decoded = runCatching { Json.mapper.readValue(raw, SearchBehind::class.java) }.getOrNull()
            // A default instance with a null base encodes but decodes to null, so only states
            // whose base is non-blank survive the round trip.
            return decoded?.takeIf { !it.base.isNullOrBlank() }
        }
    }
}
