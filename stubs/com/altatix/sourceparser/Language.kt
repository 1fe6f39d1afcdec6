// Stand-in for the outside module com.altatix.sourceparser: a plain, line- and pattern-based stand-in,
// not a real multi-language parser. This file: the languages the indexer knows and their families.
package com.altatix.sourceparser

enum class Language(val id: String, val family: String) {
    KOTLIN("kotlin", "kotlin"),
    JAVA("java", "java"),
    SCALA("scala", "scala"),
    GROOVY("groovy", "groovy"),
    JAVASCRIPT("javascript", "js"),
    TYPESCRIPT("typescript", "js"),
    PYTHON("python", "python"),
    GO("go", "go"),
    RUST("rust", "rust"),
    RUBY("ruby", "ruby"),
    VUE("vue", "vue"),
    SVELTE("svelte", "svelte"),
    HTML("html", "html");

    companion object {
        /** The markup languages that embed scripts. */
        val MARKUP: Set<Language> = setOf(VUE, SVELTE, HTML)

        private val byExtension = mapOf(
            "kt" to KOTLIN, "kts" to KOTLIN, "java" to JAVA, "scala" to SCALA, "groovy" to GROOVY, "gradle" to GROOVY,
            "js" to JAVASCRIPT, "jsx" to JAVASCRIPT, "mjs" to JAVASCRIPT, "cjs" to JAVASCRIPT,
            "ts" to TYPESCRIPT, "tsx" to TYPESCRIPT, "mts" to TYPESCRIPT, "cts" to TYPESCRIPT,
            "py" to PYTHON, "pyi" to PYTHON, "go" to GO, "rs" to RUST, "rb" to RUBY,
            "vue" to VUE, "svelte" to SVELTE, "html" to HTML, "htm" to HTML,
        )

        /** The language whose [id] is [name]. */
        fun fromName(name: String): Language? = entries.firstOrNull { it.id == name }

        /** The language of a file, by its extension (`.d.ts` counts as `.ts`); null when unknown. */
        fun fromPath(path: String): Language? {
            val file = path.substringAfterLast('/').substringAfterLast('\\')
            return if ('.' in file) byExtension[file.substringAfterLast('.').lowercase()] else null
        }
    }
}
