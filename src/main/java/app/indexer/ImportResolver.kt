package app.indexer

import com.altatix.client.response.TypeLink
import com.altatix.codeindexer.model.Declaration
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.codeindexer.model.TypeResolution

/**
 * Resolves type references and imports to files by path (no package-name registry).
 *
 * Strategy: resolve a module specifier (an import path) to a file path, then look up declarations in
 * that file. JS/TS specifiers are resolved against the actual file list (aliases, relative paths,
 * extension/index probing); Python dotted modules become paths; JVM falls back to a globally-unique
 * declaration name, preferring the file sharing a package; Go resolves import paths to directories.
 */
object ImportResolver {

    fun resolve(
        fileLanguages: Map<String, String>,
        filePackages: Map<String, String>,
        declarations: List<Declaration>,
        refs: List<TypeRefRow>,
        parallelism: Int = ParallelRunner.parallelism
    ): TypeResolution {
        val index = ProjectIndex(fileLanguages, filePackages, declarations)
        // Grouping by path keeps all of a file's rows in one chunk. That lets per-file dedup, the
        // import table and the unresolved counts be built without any sharing between chunks.
        val byFile = refs.groupBy { it.path }.entries.toList()

        // Each chunk builds its own FileImports and caches. The ProjectIndex is only read after
        // its init.
        val results = ParallelRunner.mapChunked(byFile, parallelism) { chunk ->
            resolveGroups(index, chunk)
        }

        val unresolvedByPath = HashMap<String, Int>()
        val links = ArrayList<TypeLink>()
        var unresolved = 0
        for (r in results) {
            // Every path lives in exactly one chunk, so these keys never collide and putAll never
            // overwrites a count.
            unresolvedByPath.putAll(r.unresolvedByPath)
        }
        for (r in results) {
            links.addAll(r.links)
        }
        for (r in results) {
            unresolved += r.unresolved
        }
        return TypeResolution(links, unresolved, unresolvedByPath)
    }

    private fun resolveGroups(
        index: ProjectIndex,
        groups: List<Map.Entry<String, List<TypeRefRow>>>
    ): TypeResolution {
        val links = ArrayList<TypeLink>()
        var unresolved = 0
        val unresolvedByPath = HashMap<String, Int>()

        for ((filePath, fileRefs) in groups) {
            // Building the table resolves every import row through lookupRow. The loop below then
            // reads those results from importCache.
            val imports = FileImports(filePath, fileRefs.filter { it.kind == "import" }, index)
            // Deduplicates links per file on (line, name, kind, target path); the target id is not
            // part of the key.
            val emitted = HashSet<String>()

            for (ref in fileRefs) {
                val link = if (ref.kind == "import") imports.lookupRow(ref) else imports.resolveReference(ref)
                if (link == null) {
                    // Unresolved import rows are not counted; only references count toward
                    // unresolved and unresolvedByPath.
                    if (ref.kind != "import") {
                        unresolved++
                        unresolvedByPath.merge(filePath, 1, Int::plus)
                    }
                    continue
                }
                // Same-file references are dropped before deduplication and are not counted as
                // unresolved.
                if (link.path == filePath) continue  // reference to a declaration in the same file

                // link.id is left out of the key, so two matches on one line that share a name and
                // kind and point into the same file produce only the first link.
                val key = "${ref.line}|${ref.name}|${ref.kind}|${link.path}"
                if (emitted.add(key)) {
                    links += TypeLink(filePath, ref.line, ref.name, ref.kind, link.path, link.id, link.kind)
                }
            }
        }

        return TypeResolution(links, unresolved, unresolvedByPath)
    }

    // ---- language-family / extension helpers ---------------------------------------------------

    fun languageFamily(lang: String): String = when (lang) {
        "java", "kotlin", "scala", "groovy" -> "jvm"
        "js", "vue", "svelte", "html" -> "js"
        else -> lang
    }

    private val sourceExtensions = listOf(
        ".ts", ".tsx", ".d.ts", ".js", ".jsx", ".mjs", ".cjs", ".mts", ".cts", ".vue", ".svelte"
    )
    private val dtsFirstExtensions = listOf(
        ".d.ts", ".ts", ".tsx", ".js", ".jsx", ".mjs", ".cjs", ".mts", ".cts", ".vue", ".svelte"
    )
    private val jsExtensionRegex = Regex("\\.(m|c)?jsx?$")

    /**
     * Matching uses the .d.ts-first list because "x.d.ts" also ends with ".ts". Ranking uses the
     * source order, so foo.ts ranks 0, foo.tsx 1, foo.d.ts 2 and foo.js 3. An unknown extension
     * ranks 11, after all of them.
     */
    private fun extensionRank(path: String): Int {
        val ext = dtsFirstExtensions.firstOrNull { path.endsWith(it) }
        return if (ext == null) sourceExtensions.size else sourceExtensions.indexOf(ext)
    }

    private fun isIndexFile(base: String): Boolean = sourceExtensions.any { base == "index$it" }

    private fun joinPath(pkg: String?, owner: String): String? = when {
        pkg.isNullOrEmpty() -> owner
        owner.isEmpty() -> pkg
        else -> "$pkg.$owner"
    }

    private fun stripExtension(path: String): String {
        for (ext in dtsFirstExtensions) if (path.endsWith(ext)) return path.removeSuffix(ext)
        // Reached only when no listed extension matched. It also strips forms such as ".mjsx" and
        // returns other paths unchanged.
        return path.replace(jsExtensionRegex, "")
    }

    // ==================================================================================
    // ProjectIndex - fast lookups over declarations and the file list (file-first model)
    // ==================================================================================

    /**
     * A resolved destination: file path plus the declaration id inside it (null = file-level),
     * the resolution kind and optionally the declaration name.
     */
    private class ResolvedRef(val path: String, val id: String?, val kind: String, val name: String? = null)

    private class ProjectIndex(
        val fileLanguages: Map<String, String>,     // path -> language
        private val filePackages: Map<String, String>,
        declarations: List<Declaration>
    ) {
        val declsByName: Map<String, List<Declaration>> = declarations.groupBy { it.name }
        // Types (non-callable) by name, for qualified JVM type resolution.
        val typeDeclsByName: Map<String, List<Declaration>> = declarations.filter { !it.callable }.groupBy { it.name }
        val declsByPath: Map<String, List<Declaration>> = declarations.groupBy { it.path }

        // module key (extensionless path) -> file paths. Indexed under both the full key and, for
        // index/__init__ files, the containing directory.
        val moduleIndex: Map<String, List<String>>

        // basename (no extension) -> module keys, for the no-extension basename fallback.
        val moduleKeysByBaseName: Map<String, List<String>>

        // directory -> file paths (Go package resolution)
        val filesByDirectory: Map<String, List<String>>

        // directory base name -> directories (for Go suffix matching of last path segment)
        val dirsByBaseName: Map<String, List<String>>

        init {
            val mod = HashMap<String, MutableList<String>>()
            for (path in fileLanguages.keys) {
                val fname = path.substringAfterLast('/')
                // The whole ".d.ts" is stripped, so "types.d.ts" and "types.ts" share the module
                // key "types". A key can therefore list several files.
                val base = if (fname.endsWith(".d.ts")) fname.removeSuffix(".d.ts") else fname.substringBeforeLast('.')
                val dir = path.substringBeforeLast('/', "")
                val key = if (dir.isEmpty()) base else "$dir/$base"
                mod.getOrPut(key) { mutableListOf() }.add(path)
                // Index and __init__ files are also keyed by their directory, so a specifier like
                // "src/components" reaches "src/components/index.ts". A root-level index file is
                // keyed under "".
                if (isIndexFile(fname) || fname == "__init__.py" || fname == "__init__.pyi") {
                    mod.getOrPut(path.substringBeforeLast('/', "")) { mutableListOf() }.add(path)
                }
            }
            moduleIndex = mod

            // The values are module keys, not file paths. The directory keys added for index files
            // are included too, so "src/components" is listed under "components".
            moduleKeysByBaseName = moduleIndex.keys.groupBy { it.substringAfterLast('/') }

            val byDir = fileLanguages.keys.groupBy { it.substringBeforeLast('/', "") }
            filesByDirectory = byDir
            dirsByBaseName = byDir.keys.groupBy { it.substringAfterLast('/') }
        }

        fun packageOf(path: String): String? = filePackages[path]
        fun languageOf(path: String): String = languageFamily(fileLanguages[path] ?: "")
    }

    // ==================================================================================
    // FileImports - per-file import table (import bindings + language specifics)
    // ==================================================================================

    private class FileImports(
        private val filePath: String,
        fileImports: List<TypeRefRow>,
        private val project: ProjectIndex
    ) {
        private val language: String = project.languageOf(filePath)
        private val packageName: String? = project.packageOf(filePath)
        private val directory: String = filePath.substringBeforeLast('/', "")

        private val namedRefs = HashMap<String, ResolvedRef?>()
        private val goPackageAliases = HashMap<String, String?>()
        private val importedPaths = HashMap<String, String?>()  // alias -> destination path (qualified)
        private val wildcardPackages = HashSet<String>()        // Java/Kotlin on-demand packages
        private val importCache = HashMap<TypeRefRow, ResolvedRef?>()

        init {
            for (imp in fileImports) {
                val link = lookupRow(imp)
                val key = imp.alias ?: imp.name

                if (language == "go") {
                    val segments = splitPackage(imp.qualifier ?: "")
                    // Without an alias, the last segment after the version-suffix strip is used.
                    // "a/b/v2" binds "b".
                    val alias = imp.alias ?: segments.lastOrNull() ?: ""
                    if (alias.isNotEmpty()) goPackageAliases[alias] = resolveGoPackage(segments)
                    continue
                }

                // JVM: `import a.B.*` - a "*" name. Record the qualifier as an on-demand package and
                // keep the wildcard out of namedRefs (it is not a symbol).
                if (imp.name == "*" && language == "jvm") {
                    imp.qualifier?.let { wildcardPackages.add(it) }
                    continue
                }

                // Namespace import (JS/TS `import * as NS`; Python `import a` / `from a import *`).
                // Bind the alias to the destination path for qualified access.
                if (imp.name == "*") {
                    // Without an alias, the qualifier itself is the key, so Python `import a.b`
                    // binds "a.b".
                    val alias = imp.alias ?: imp.qualifier ?: ""
                    importedPaths[alias] = link?.path
                    continue
                }

                namedRefs[key] = link
                // Only file-level results (no declaration id) also become qualifiers. This lets
                // `from pkg import sub`, where sub is a submodule, serve a later `sub.Name`.
                if (link != null && link.id == null) importedPaths[key] = link.path
            }
        }

        /**
         * Resolves an import row's destination file/declaration from its raw specifier.
         * Results are cached per row.
         */
        fun lookupRow(imp: TypeRefRow): ResolvedRef? = importCache.getOrPut(imp) {
            val qualifier = imp.qualifier ?: ""
            when (language) {
                "python" -> resolvePythonRef(imp)
                "js" -> resolveModulePath(qualifier)?.let { path ->
                    val declName = if (imp.name == "default") imp.alias else imp.name
                    val decl = findDeclaration(path, declName, preferCallable = false)
                    ResolvedRef(path, decl?.id, "import")
                }
                "jvm" -> {
                    // A wildcard import is on-demand: it binds no symbol (consumers find symbols via
                    // wildcardPackages instead). Only a single symbol binds its own name.
                    if (imp.name == "*") {
                        null
                    } else {
                        val all = project.declsByName[imp.name].orEmpty()
                        // This matches a declaration whose package equals the import qualifier. It
                        // also matches one whose package plus owner equals it, as with `import
                        // a.pkg.Outer.Inner`, where the qualifier is "a.pkg.Outer".
                        val byPkg = all.filter {
                            project.languageOf(it.path) == "jvm" &&
                                (project.packageOf(it.path) == qualifier ||
                                    joinPath(project.packageOf(it.path), it.owner) == qualifier)
                        }
                        // Types are preferred. Callables are used only when no type of that name
                        // matches, for example an imported top-level function.
                        val hits = byPkg.filter { !it.callable }.ifEmpty { byPkg }
                        hits.pickDeclaration()?.let { ResolvedRef(it.path, it.id, "import", it.name) }
                    }
                }
                else -> null
            }
        }

        // ---- file-first resolution ---------------------------------------------------------

        fun resolveReference(ref: TypeRefRow): ResolvedRef? {
            val qualifier = ref.qualifier
            if (qualifier != null) return resolveQualified(ref, qualifier)
            // containsKey rather than a null check: an import that failed to resolve still shadows
            // every fallback below, so the reference stays unresolved.
            if (namedRefs.containsKey(ref.name)) return namedRefs[ref.name]

            return when (language) {
                "go" -> {
                    // Same directory, and the candidate's package must equal this file's package
                    // unless either package is unknown.
                    val candidates = candidatesByName(ref.name).filter { decl ->
                        project.languageOf(decl.path) == "go" &&
                            decl.path.substringBeforeLast('/', "") == directory &&
                            (packageName == null || project.packageOf(decl.path)?.let { it == packageName } != false)
                    }
                    candidates.pickDeclaration()?.let { ResolvedRef(it.path, it.id, "same-package") }
                }
                "python" -> null  // no implicit namespace: a bare name must be explicitly imported
                "js" -> null      // bare reference without import or qualifier: not resolvable
                "jvm" -> {
                    val all = candidatesByName(ref.name).filter { project.languageOf(it.path) == "jvm" }

                    // Same package - most specific, wins outright.
                    if (packageName != null) {
                        all.filter { project.packageOf(it.path) == packageName }.pickDeclaration()
                            ?.let { return ResolvedRef(it.path, it.id, "same-package") }
                    }

                    // On-demand wildcard import (`import a.B.*`): the declaring package is listed in
                    // the file's wildcard imports, or the candidate's full path is. Ambiguity among
                    // several matches is broken by file-path similarity, as for named imports.
                    if (wildcardPackages.isNotEmpty()) {
                        // Package plus owner in the set covers `import a.B.*` bringing in the
                        // members nested in B.
                        val viaWildcard = all.filter { decl ->
                            val pkg = project.packageOf(decl.path)
                            (pkg != null && pkg in wildcardPackages) ||
                                (decl.owner.isNotEmpty() && joinPath(pkg, decl.owner)?.let { it in wildcardPackages } == true)
                        }
                        viaWildcard.pickDeclaration()
                            ?.let { return ResolvedRef(it.path, it.id, "import") }
                    }

                    // The file declares a package but nothing matched above: leave it unresolved.
                    if (packageName != null) return null

                    // No package declared: a globally unique name is authoritative.
                    resolveUniqueName(ref, all)
                }
                else -> resolveUniqueName(ref, candidatesByName(ref.name).filter { project.languageOf(it.path) == language })
            }
        }

        private fun resolveQualified(ref: TypeRefRow, q: String): ResolvedRef? = when (language) {
            "go" -> goPackageAliases[q]?.let { dir ->
                val files = project.filesByDirectory[dir].orEmpty()
                // Only non-callable declarations are collected, so a Go `pkg.Func` reference is
                // not resolved here.
                val declsInPackage = files.flatMap { typeDeclsInPath(it, ref.name) }
                // Prefer non-test packages, falling back to all matches.
                val candidates = declsInPackage
                    .filter { project.packageOf(it.path)?.endsWith("_test") != true }
                    .ifEmpty { declsInPackage }
                candidates.pickDeclaration()?.let { ResolvedRef(it.path, it.id, "import") }
            }
            "js", "python" -> importedPaths[q]?.let { path ->
                val decl = findDeclaration(path, ref.name, preferCallable = false)
                ResolvedRef(path, decl?.id, "import")
            }
            "jvm" -> {
                val byQualifier = if (!q.contains('.') && namedRefs.containsKey(q)) {
                    // Nested type: the qualifier is an imported type, so the reference is its member:
                    //   import a.pkg.Outer
                    //   Outer.Inner
                    // Resolve Inner inside Outer (owner match), filtering by Outer's package.
                    val outer = namedRefs[q] ?: return null
                    // The declaration's own name is used, so `import a.Outer as O` followed by
                    // `O.Inner` still matches owner "Outer".
                    val owner = namedRefs[q]?.name ?: q
                    val pkg = project.packageOf(outer.path)
                    candidatesByName(ref.name)
                        .filter {
                            project.languageOf(it.path) == "jvm" &&
                                it.owner == owner &&
                                project.packageOf(it.path) == pkg
                        }
                        .pickDeclaration()
                        ?.let { ResolvedRef(it.path, it.id, "qualified") }
                } else {
                    // Qualifier is a package path or an owner type name.
                    candidatesByName(ref.name).filter {
                        // This accepts a package qualifier ("a.pkg"), a package-plus-owner
                        // qualifier ("a.pkg.Outer"), or a bare owner ("Outer") in any package.
                        project.languageOf(it.path) == "jvm" &&
                            (project.packageOf(it.path) == q ||
                                (it.owner == q.substringAfterLast('.') &&
                                    (!q.contains('.') || project.packageOf(it.path) == q.substringBeforeLast('.'))))
                    }.pickDeclaration()?.let { ResolvedRef(it.path, it.id, "qualified") }
                }
                byQualifier
            }
            else -> null
        }

        private fun resolveUniqueName(ref: TypeRefRow, candidates: List<Declaration>): ResolvedRef? {
            // Generic names are blocked only from uniqueness resolution. Imports and package
            // matches still resolve them.
            if (ref.name in commonTypeNames) return null
            return candidates.singleOrNull()?.let { ResolvedRef(it.path, it.id, "unique-name") }
        }

        // ---- declaration lookup helpers ----------------------------------------------------

        private fun candidatesByName(name: String): List<Declaration> = project.typeDeclsByName[name].orEmpty()

        private fun typeDeclsInPath(path: String, name: String): List<Declaration> =
            project.declsByPath[path].orEmpty().filter { it.name == name && !it.callable }

        private fun findDeclaration(path: String, name: String?, preferCallable: Boolean): Declaration? {
            if (name == null) return null
            val matches = project.declsByPath[path].orEmpty().filter { it.name == name }
            // With preferCallable false, a callable is returned only when the file has no type of
            // that name. With true, callables are never returned.
            return matches.firstOrNull { !it.callable } ?: if (preferCallable) null else matches.firstOrNull()
        }

        private fun List<Declaration>.pickDeclaration(): Declaration? = pickClosest({ it.path })

        /**
         * Scores candidates by how many leading directories they share with the current file and
         * keeps the highest score. A tie gives null, unless every tied candidate sits in the same
         * file (for example, overloads), in which case the first is used. A list of one or zero is
         * returned as is.
         */
        private fun <T> List<T>.pickClosest(pathOf: (T) -> String): T? {
            if (size <= 1) return firstOrNull()
            val scored = groupBy { commonPrefixSlashes(pathOf(it), filePath) }
            // The list has at least two elements here, so maxByOrNull cannot return null.
            val best = scored.maxByOrNull { it.key }!!.value
            best.singleOrNull()?.let { return it }
            if (best.map(pathOf).distinct().size == 1) return best.first()
            return null
        }

        // ---- self-contained path resolvers -------------------------------------------------

        private fun resolvePythonRef(imp: TypeRefRow): ResolvedRef? {
            val q = imp.qualifier ?: ""
            val modulePath = resolvePythonModule(q)
            if (modulePath == null) {
                // may be `from pkg import Name` where the collector stored the bare package
                if (q.isNotEmpty() && !q.startsWith(".") && imp.name != "*") {
                    return resolvePythonModule("$q.${imp.name}")?.let {
                        pickPythonFile(it)?.let { p -> ResolvedRef(p, null, "import") }
                    }
                }
                return null
            }
            val modulePy = pickPythonFile(modulePath)
            if (imp.name == "*") return modulePy?.let { ResolvedRef(it, null, "import") }
            if (modulePy != null) {
                findDeclaration(modulePy, imp.name, preferCallable = false)?.let {
                    return ResolvedRef(modulePy, it.id, "import")
                }
            }
            // `from pkg import Name` where Name is a submodule: the path is the submodule file.
            pickPythonFile("$modulePath/${imp.name}".trimStart('/'))?.let {
                return ResolvedRef(it, null, "import")
            }
            // If the name is found neither as a declaration nor as a submodule, this falls back to
            // a file-level link to the module.
            return modulePy?.let { ResolvedRef(it, null, "import") }
        }

        private fun resolveJsFile(path: String): String? {
            if (path in project.fileLanguages && project.languageOf(path) == "js") return path
            val lookup = stripExtension(path)
            val candidates = project.moduleIndex[lookup].orEmpty().filter { project.languageOf(it) == "js" }
            // The exact path wins if it is a known JS-family file. Otherwise the lowest extension
            // rank wins, and files reached through a directory index get 100 added. For lookup
            // "src/c", "src/c.ts" scores 0 and "src/c/index.ts" scores 100, so the sibling file
            // beats the index file.
            return candidates.minByOrNull { extensionRank(it) + if ("/$it".removePrefix("/$lookup").contains("/index.")) 100 else 0 }
        }

        private fun resolvePythonModule(imp: String): String? {
            // One dot means this file's directory, and each extra dot goes up one level. From
            // "a/b", "..mod" gives "a/mod". Climbing above the root gives null.
            if (imp.startsWith(".")) {
                val dots = imp.takeWhile { it == '.' }
                var base = directory
                repeat(dots.length - 1) {
                    if (base.isEmpty()) return null
                    base = base.substringBeforeLast('/', "")
                }
                val rest = imp.drop(dots.length).replace('.', '/')
                return listOf(base, rest).filter { it.isNotEmpty() }.joinToString("/")
            }
            val modulePath = imp.replace('.', '/')
            val baseName = modulePath.substringAfterLast('/')
            // Matching is by path suffix, so "pkg.mod" finds "src/pkg/mod". The key must also be
            // backed by a .py or .pyi file.
            val candidates = project.moduleKeysByBaseName[baseName].orEmpty()
                .filter { (it == modulePath || it.endsWith("/$modulePath")) &&
                    project.moduleIndex[it].orEmpty().any { f -> f.endsWith(".py") || f.endsWith(".pyi") } }
            return candidates.pickClosest { it }
        }

        private fun pickPythonFile(modulePath: String): String? =
            project.moduleIndex[modulePath].orEmpty().filter { it.endsWith(".py") || it.endsWith(".pyi") }
                .minByOrNull { it.length }

        private fun resolveModulePath(moduleSpec: String): String? {
            if (moduleSpec.startsWith(".")) {
                val resolved = resolveRelativePath(directory, moduleSpec) ?: return null
                return resolveJsFile(resolved)
            }

            val modulePath = when {
                // strip the alias prefix; the remainder is a module key
                moduleSpec.startsWith("@/") || moduleSpec.startsWith("~/") -> moduleSpec.drop(2)
                moduleSpec.startsWith("/") -> moduleSpec.drop(1)
                // scoped packages and bare single-segment specifiers are not resolved locally
                moduleSpec.startsWith("@") || '/' !in moduleSpec -> return null
                else -> moduleSpec
            }
            val lookup = stripExtension(modulePath)
            val baseName = lookup.substringAfterLast('/')
            val files = project.moduleKeysByBaseName[baseName].orEmpty().filter { key ->
                (key == lookup || key.endsWith("/$lookup")) &&
                    project.moduleIndex[key].orEmpty().any { f -> project.languageOf(f) == "js" }
            }
            // closest matching module key = most specific file
            val match = files.pickClosest { it } ?: return null
            return resolveJsFile(match)
        }

        /**
         * From base "src/a", "../b/./c" gives "src/b/c". Climbing above the root gives null.
         */
        private fun resolveRelativePath(base: String, relative: String): String? {
            val segments = base.split('/').filter { it.isNotEmpty() }.toMutableList()
            for (seg in relative.split('/')) {
                when (seg) {
                    "", "." -> {}
                    ".." -> if (segments.isNotEmpty()) segments.removeAt(segments.lastIndex) else return null
                    else -> segments.add(seg)
                }
            }
            return segments.joinToString("/")
        }

        private fun resolveGoPackage(packageSegments: List<String>): String? {
            // Import paths with fewer than two segments give null.
            if (packageSegments.size < 2) return null
            val baseName = packageSegments.last()
            val candidates = project.dirsByBaseName[baseName].orEmpty().filter { dir ->
                project.filesByDirectory[dir].orEmpty().any { project.languageOf(it) == "go" }
            }
            // Longer suffixes are tried first. A single segment must equal the whole directory
            // path, so only a top-level directory matches it.
            for (len in packageSegments.size downTo 1) {
                val pattern = packageSegments.takeLast(len).joinToString("/")
                val matches = if (len >= 2) candidates.filter { it == pattern || it.endsWith("/$pattern") }
                              else candidates.filter { it == pattern }
                if (matches.isNotEmpty()) return matches.pickClosest { it }
            }
            return null
        }

        private fun splitPackage(pkg: String): List<String> {
            val segments = pkg.split('/').filter { it.isNotEmpty() }
            // A segment is dropped only when the whole of it matches, so "v2" is dropped but
            // "v2beta" is kept. A single segment is never dropped.
            return if (segments.size > 1 && versionSuffixRegex.matches(segments.last())) segments.dropLast(1)
            else segments
        }

        /**
         * Counts the '/' characters in the shared leading part of both paths, plus one when the
         * shorter path ends exactly where the longer one has a '/'. "src/a/x.ts" and "src/a/y.ts"
         * give 2. "src/a" and "src/a/x.ts" also give 2. "src/ab" and "src/ac" give 1, because the
         * partial segment is not counted.
         */
        private fun commonPrefixSlashes(a: String, b: String): Int {
            val minLen = minOf(a.length, b.length)
            var count = 0
            for (i in 0 until minLen) {
                if (a[i] != b[i]) return count
                if (a[i] == '/') count++
            }
            // count trailing separator match: if diff at minLen is '/' in the longer string
            if (a.length < b.length && b[minLen] == '/') count++
            else if (b.length < a.length && a[minLen] == '/') count++
            return count
        }
    }

    /**
     * Type names too generic to resolve by uniqueness alone. Only the unique-name fallback is
     * suppressed.
     */
    private val commonTypeNames = setOf(
        "Config", "Options", "Props", "State", "Context", "Result", "Response", "Request", "Event",
        "Error", "Item", "Data", "Node", "Type", "Value", "Entry", "Key", "Model", "Builder",
        "Factory", "Handler", "Listener", "Callback", "Service", "Client", "Provider", "Manager",
        "Status", "Info", "Settings", "Params", "Args", "Message", "Base", "Default", "Impl", "Util",
        "Utils", "Helper", "Constants", "Main", "App", "Module", "Component", "View", "Page", "Store",
        "Action", "Mode", "Kind", "Id", "Name", "Text", "Label", "File", "Path", "Size", "Range",
        "Point", "Line", "Row", "Column", "Table", "Field", "Record", "Schema", "Token", "User",
        "Session", "Job", "Task", "Command", "Query", "Filter"
    )

    private val versionSuffixRegex = Regex("v[0-9]+")
}
