/*
 * Checks ImportResolver.resolve, which links each type reference to the file that declares it and
 * labels the link with the rule that chose it: import, same-package, qualified or unique-name.
 * Each test sets a file to language family map, a file to package map and the declarations, then
 * compares the sorted "name->path:confidence" strings and the count of references left unresolved.
 * The cases show which fallbacks each family allows: JVM names fall back to a unique name, bare JS
 * packages are ignored, and Python and Go names reached through no import or package stay
 * unresolved.
 */
package app.indexer

import com.altatix.codeindexer.model.Declaration
import com.altatix.codeindexer.model.TypeRefRow
import kotlin.test.Test
import kotlin.test.assertEquals

/** ImportResolver per language family: what each reference links to, and with which confidence. */
class ImportResolverTest {
    /**
     * Declarations get the id path#name, are not callable and have kind class.
     */
    private fun type(name: String, path: String, owner: String = "", callable: Boolean = false) =
        Declaration("$path#$name", name, owner, path, callable, "", "class")

    private fun ref(path: String, name: String, kind: String, qualifier: String? = null, alias: String? = null, family: String = "kotlin") =
        TypeRefRow(path, name, 1, kind, qualifier, alias, family)

    /** "name->target path:confidence" per link, and the unresolved count. */
    private fun links(languages: Map<String, String>, packages: Map<String, String>, declarations: List<Declaration>, vararg refs: TypeRefRow) =
        ImportResolver.resolve(languages, packages, declarations, refs.toList()).let { r ->
            r.links.map { "${it.name}->${it.toFilePath}:${it.confidence}" }.sorted() to r.unresolved
        }

    @Test
    fun `jvm names resolve by import, wildcard, package, qualifier and then a unique name`() {
        // n/N.kt has no entry in packages.
        val languages = mapOf("a/A.kt" to "kotlin", "b/B.kt" to "kotlin", "c/C.java" to "java", "d/D.kt" to "kotlin", "n/N.kt" to "kotlin")
        val packages = mapOf("a/A.kt" to "a", "b/B.kt" to "b", "c/C.java" to "c", "d/D.kt" to "a")
        val decls = listOf(type("Alpha", "a/A.kt"), type("Beta", "b/B.kt"), type("Inner", "b/B.kt", owner = "Beta"), type("Gamma", "c/C.java"), type("Delta", "d/D.kt"))
        // Beta comes from its explicit import, Gamma from the wildcard import of package c in a
        // java file, Delta from package a although its file lies under d/, and Inner from the
        // qualifier Beta; Missing is the one unresolved name.
        assertEquals(
            listOf("Beta->b/B.kt:import", "Delta->d/D.kt:same-package", "Gamma->c/C.java:import", "Inner->b/B.kt:qualified") to 1,
            links(
                languages, packages, decls,
                ref("a/A.kt", "Beta", "import", "b"),
                ref("a/A.kt", "*", "import", "c"),
                ref("a/A.kt", "Gamma", "supertype"),
                ref("a/A.kt", "Delta", "supertype"),
                ref("a/A.kt", "Inner", "supertype", qualifier = "Beta"),
                ref("a/A.kt", "Missing", "supertype"),
            ),
        )
        // From n/N.kt, Alpha is the only declaration of that name and links by unique name, while
        // String matches none and is counted unresolved.
        assertEquals(listOf("Alpha->a/A.kt:unique-name") to 1, links(languages, packages, decls, ref("n/N.kt", "Alpha", "supertype"), ref("n/N.kt", "String", "supertype")))
    }

    @Test
    fun `js and ts imports resolve relative paths, index files and default aliases, not bare packages`() {
        // Relative specifiers resolve against src, the directory of the importing file.
        val languages = mapOf("src/app.ts" to "js", "src/lib/util.ts" to "js", "src/lib/index.ts" to "js", "src/view.js" to "js")
        val decls = listOf(type("Printer", "src/lib/util.ts"), type("Widget", "src/lib/index.ts"), type("View", "src/view.js"))
        // ./lib/util gains the .ts extension, ./lib falls to its index.ts, and the default import
        // of ./view.js links under the name default; the bare react links to nothing and is not
        // counted as unresolved.
        assertEquals(
            listOf("Printer->src/lib/util.ts:import", "Widget->src/lib/index.ts:import", "default->src/view.js:import") to 0,
            links(
                languages, emptyMap(), decls,
                ref("src/app.ts", "Printer", "import", "./lib/util", family = "js"),
                ref("src/app.ts", "Widget", "import", "./lib", family = "js"),
                ref("src/app.ts", "default", "import", "./view.js", alias = "View", family = "js"),
                ref("src/app.ts", "React", "import", "react", family = "js"),
            ),
        )
    }

    @Test
    fun `python imports resolve dotted, relative and submodule paths and bind qualified names`() {
        // Module paths resolve from app, the directory of app/main.py.
        val languages = mapOf("app/main.py" to "python", "app/pkg/models.py" to "python", "app/pkg/__init__.py" to "python", "app/pkg/sub.py" to "python")
        val decls = listOf(type("Account", "app/pkg/models.py"), type("Tool", "app/pkg/sub.py"))
        // Account links twice, once from its import and once through the alias m of the star
        // import; sub names the submodule app/pkg/sub.py, which then resolves the qualified Tool;
        // the bare Tool stays unresolved although only sub.py declares it.
        assertEquals(
            listOf("*->app/pkg/models.py:import", "Account->app/pkg/models.py:import", "Account->app/pkg/models.py:import", "Tool->app/pkg/sub.py:import", "sub->app/pkg/sub.py:import") to 1,
            links(
                languages, emptyMap(), decls,
                ref("app/main.py", "Account", "import", "pkg.models", family = "python"),
                ref("app/main.py", "sub", "import", ".pkg", family = "python"),
                ref("app/main.py", "Tool", "supertype", qualifier = "sub", family = "python"),
                ref("app/main.py", "*", "import", "pkg.models", alias = "m", family = "python"),
                ref("app/main.py", "Account", "supertype", qualifier = "m", family = "python"),
                ref("app/main.py", "Tool", "supertype", family = "python"),
            ),
        )
    }

    @Test
    fun `go references resolve through import paths and within their package directory`() {
        // config_test.go shares the directory but is in package config_test.
        val languages = mapOf("cmd/main.go" to "go", "cmd/types.go" to "go", "lib/config/config.go" to "go", "lib/config/config_test.go" to "go")
        val packages = mapOf("cmd/main.go" to "main", "cmd/types.go" to "main", "lib/config/config.go" to "config", "lib/config/config_test.go" to "config_test")
        val decls = listOf(type("Options", "cmd/types.go"), type("Config", "lib/config/config.go"), type("Config", "lib/config/config_test.go"))
        // The import path ending in lib/config binds the qualifier config to package config there,
        // not to config_test; Options is found in package main in the same directory, and the bare
        // Config from cmd/main.go is the one unresolved reference.
        assertEquals(
            listOf("Config->lib/config/config.go:import", "Options->cmd/types.go:same-package") to 1,
            links(
                languages, packages, decls,
                ref("cmd/main.go", "*", "import", "example.com/lib/config", family = "go"),
                ref("cmd/main.go", "Config", "supertype", qualifier = "config", family = "go"),
                ref("cmd/main.go", "Options", "supertype", family = "go"),
                ref("cmd/main.go", "Config", "supertype", family = "go"),
            ),
        )
    }
}
