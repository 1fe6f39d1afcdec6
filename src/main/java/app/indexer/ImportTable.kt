package app.indexer

import com.altatix.codeindexer.model.TypeRefRow

/**
 * A per-file resolution table built from [TypeRefRow]s: which names a file imports and, for Go,
 * every import's alias → import-path chains (so `alias.Func` can be matched against a callable
 * in a package under that import).
 *
 * All queries are lookups in precomputed maps.
 */
class ImportTable private constructor(
    private val namesByPath: Map<String, Set<String>>,
    private val aliasChains: Map<String, Map<String, List<List<String>>>>,
) {
    /** True when [name] is imported (as a symbol or a Go package alias) in [path]. */
    fun containsName(path: String, name: String): Boolean = namesByPath[path]?.contains(name) == true

    /**
     * True when `alias` maps to a Go import in [path] whose import-path chain (of at least two
     * segments) shares the last one or two segments of [importSpecPath] (e.g. `cfg` ←
     * "example.com/app/config" vs the spec "app/config").
     */
    fun matchesSuffix(path: String, alias: String, importSpecPath: String): Boolean {
        // Empty segments are dropped, so leading, trailing or doubled slashes add nothing. A spec
        // that is all slashes or empty never matches.
        val suffix = importSpecPath.split('/').filter { it.isNotEmpty() }
        if (suffix.isEmpty()) return false
        // At most the last two segments are compared. For the spec "app/config" and the chain
        // [example.com, app, config], both tails are [app, config].
        val n = minOf(2, suffix.size)
        val tail = suffix.takeLast(n)
        // Chains of a single segment never match, even when that segment equals the tail.
        return aliasChains[path]?.get(alias).orEmpty().any { it.size >= 2 && it.takeLast(n) == tail }
    }

    companion object {
        private val EMPTY = ImportTable(emptyMap(), emptyMap())

        /** Singleton empty table, safe to use as a no-op default. */
        fun empty(): ImportTable = EMPTY

        /** A Go module version segment such as `v2`. */
        private val VERSION = Regex("v[0-9]+")

        /** Builds a table from [rows] (each row's [TypeRefRow.name] is an imported name). */
        fun build(rows: Sequence<TypeRefRow>): ImportTable {
            val names = HashMap<String, MutableSet<String>>(); val chains = HashMap<String, MutableMap<String, MutableList<List<String>>>>()
            for (row in rows) {
                // Every row's name is recorded, including "*" and "default".
                names.getOrPut(row.path) { HashSet() }.add(row.name)
                // A `default` row also registers its non-blank alias as an imported name.
                if (row.name == "default") row.alias?.takeIf { it.isNotBlank() }?.let { names.getOrPut(row.path) { HashSet() }.add(it) }
                // Go emits a `*` name carrying the import path as qualifier (and an optional
                // explicit alias); a trailing version segment is dropped from the chain.
                if (row.family == "go" && row.kind == "import" && row.name == "*") {
                    val segments = row.qualifier.orEmpty().split('/').filter { it.isNotEmpty() }
                    if (segments.isNotEmpty()) {
                        // "example.com/lib/v2" becomes [example.com, lib]. A lone "v2" is kept, so
                        // the chain is never empty.
                        val chain = if (segments.size > 1 && segments.last().matches(VERSION)) segments.dropLast(1) else segments
                        // Without an explicit alias, the last remaining segment ("lib" above) is
                        // the key, not the version segment.
                        val alias = row.alias ?: chain.last()
                        chains.getOrPut(row.path) { HashMap() }.getOrPut(alias) { ArrayList() }.add(chain)
                    }
                }
            }
            return ImportTable(names, chains)
        }
    }
}
