/*
 * Resolves each call site the parser recorded to one callable in this repository, to an external
 * target, or to nothing, by reading every SCIP index twice. The first pass gathers each symbol's
 * definition places as root-relative paths. The second pass re-parses each indexed source file
 * whose hash still matches its row, recording its callables and the SCIP symbols found at each
 * call's name position. A call key is resolved only when all its symbols give the same verdict;
 * misses go to onMiss and into counters, and definitions inside re-parsed files come back with
 * one-based lines.
 */
package com.altatix.codeindexer.compiler

import com.altatix.codeindexer.model.FileRow
import com.altatix.scip.ScipDescriptor
import com.altatix.scip.ScipSymbol
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedSource
import app.indexer.ColumnMapper
import app.indexer.ParserPool
import app.indexer.ScipDocument
import app.indexer.ScipOwners
import app.indexer.ScipReader
import app.indexer.SourceIndexer
import com.altatix.sourceparser.SourceParser
import java.nio.file.Files
import java.nio.file.Path

/**
 * Resolves the call sites recorded by the parser to their targets using SCIP indexes.
 */
object ScipCalls {
    /**
     * Keys are index files and values are the roots their document paths are relative to; the pass
     * number pairs them, since a map's keys and values iterate in the same order.
     */
    fun resolveCalls(
        root: Path,
        scipIndexes: Map<Path, Path>,
        fallbackTool: String,
        rows: Map<String, FileRow>,
        onMiss: (ScipMiss) -> Unit = {},
    ): CompilerCalls {
        // Shadows the parameter with an absolute, normalized form so the startsWith and relativize
        // checks in relativePath compare like with like.
        val root = root.toAbsolutePath().normalize()
        val definitions = HashMap<String, MutableList<Place>>()
        // Insertion order keeps tool names in first-seen order, and the set drops repeats when
        // several indexes come from the same tool.
        val tools = LinkedHashSet<String>()
        val scipRoots = scipIndexes.values.map { it.toAbsolutePath().normalize() }
        scipIndexes.keys.forEachIndexed { pass, indexPath ->
            val scipRoot = scipRoots[pass]
            val found = ArrayList<Pair<String, Place>>()
            // Definitions are buffered per index and then translated with that index's root, so a
            // symbol defined in several indexes can gain several places.
            val metadata = ScipReader.read(indexPath) { document -> collectDefinitions(found, document) }
            // trim drops the trailing space when the version is blank.
            if (metadata.tool.isNotBlank()) tools += "${metadata.tool} ${metadata.toolVersion}".trim()
            for ((symbol, place) in found) {
                // Definitions that resolve outside the root are dropped.
                val relative = relativePath(root, scipRoot, place.path) ?: continue
                val list = definitions.getOrPut(symbol) { ArrayList(1) }
                val entry = Place(relative, place.line)
                if (entry !in list) list += entry
            }
        }

        // Holds only files that were read, hash-checked and parsed; it later limits which
        // definitions are emitted.
        val fileHashes = HashMap<String, String>()
        val callablesByFile = HashMap<String, List<Callable>>()
        val unresolvedKeys = HashSet<String>()
        val callTargets = LinkedHashMap<String, LinkedHashSet<String>>()
        val callSites = HashMap<String, Pair<String, Int>>()
        var unresolved = 0
        var mismatched = 0
        // A file covered by several indexes is handled only by the first document that names it.
        val seenFiles = HashSet<String>()
        // The second read is needed because call positions must be matched against each document's
        // occurrences after its source is parsed.
        scipIndexes.keys.forEachIndexed { pass, indexPath ->
            ScipReader.read(indexPath) { document ->
                indexFile(rootPath = root, scipRoot = scipRoots[pass], seenFiles, rows, { mismatched++ }, fileHashes, callablesByFile, unresolvedKeys, { unresolved++ }, onMiss, callTargets, callSites, document)
            }
        }

        val resolved = LinkedHashMap<String, CompilerVerdict>()
        var skipped = 0
        for ((key, targets) in callTargets) {
            // A key that failed at any position is counted as skipped, even if other symbols for
            // it were found.
            if (key in unresolvedKeys) { skipped++; continue }
            val verdicts = targets.map { symbol -> resolveVerdict(symbol, definitions, callablesByFile) }
            // A null verdict means the symbol is defined in the repository but no parsed callable
            // with its name encloses the definition.
            if (verdicts.any { it == null }) {
                unresolved++
                val (site, siteLine) = callSites.getValue(key)
                // Recomputes the verdicts only to name the first failing symbol in the report.
                val missing = targets.first { symbol -> resolveVerdict(symbol, definitions, callablesByFile) == null }
                val place = definitions[missing]?.firstOrNull()
                onMiss(
                    ScipMiss(
                        site,
                        siteLine,
                        key.substringAfterLast('|'),
                        ScipMiss.Reason.NOT_A_CALLABLE,
                        "${place?.path}:${(place?.line ?: -1) + 1}",
                    ),
                )
                continue
            }
            // Different verdicts, such as an external one beside a local target, make the call
            // ambiguous, so it is skipped.
            if (verdicts.distinct().size > 1) { skipped++; continue }
            resolved[key] = verdicts.first()!!
        }
        val definitionList = ArrayList<CompilerDefinition>()
        for ((symbol, places) in definitions) {
            val inScope = places.filter { it.path in fileHashes }
            if (inScope.isEmpty()) continue
            val parsed = ScipSymbol.parse(symbol) ?: continue
            val kind = symbolKind(parsed) ?: continue
            val owners = ScipOwners.ownersOf(parsed)
            // The one is added because SCIP lines are zero-based and the definitions are reported
            // one-based.
            for (place in inScope) definitionList += CompilerDefinition(parsed.name, owners, kind, place.path, place.line + 1)
        }
        // The fallback is used only when no index reported a tool name.
        val joined = tools.joinToString(", ").ifBlank { fallbackTool }
        return CompilerCalls(fallbackTool, joined, fileHashes, resolved, skipped, unresolved, mismatched, definitionList)
    }

    /**
     * Local symbols and descriptors other than type, method or term give null, so they are left
     * out of the definition list.
     */
    private fun symbolKind(symbol: ScipSymbol): String? = if (symbol.local) null else when (symbol.descriptors.last().suffix) { ScipDescriptor.Suffix.TYPE -> CompilerDefinition.TYPE; ScipDescriptor.Suffix.METHOD -> CompilerDefinition.METHOD; ScipDescriptor.Suffix.TERM -> CompilerDefinition.TERM; else -> null }
    private val constructorNames = setOf("<init>", "init", "initialize", "constructor", "<constructor>", "__init__", ".ctor")

    /**
     * A symbol with no recorded definition is treated as External. Otherwise each place is tried
     * in order, and the first enclosing callable that matches wins.
     */
    private fun resolveVerdict(
        targetSymbol: String, definitions: Map<String, List<Place>>, callables: Map<String, List<Callable>>,
    ): CompilerVerdict? {
        val places = definitions[targetSymbol] ?: return CompilerVerdict.External
        val parsed = ScipSymbol.parse(targetSymbol) ?: return null
        val constructor = constructorNames.contains(parsed.name)
        for (place in places) {
            val line = place.line + 1
            val containing = callables[place.path].orEmpty().filter { line >= it.startLine && line <= it.endLine }
            val match = if (constructor) containing.filter { it.constructor }.minByOrNull { it.endLine - it.startLine }
                ?: containing.filter { it.name.removeSurrounding("`") == parsed.name }.minByOrNull { it.endLine - it.startLine }
            else containing.filter { it.name.removeSurrounding("`") == parsed.name }.minByOrNull { it.endLine - it.startLine }
            if (match != null) return CompilerVerdict.Target(match.id, place.path)
        }
        return null
    }

    /** Resolves a SCIP document path and returns it relative to [root], or null when it lies outside [root]. */
    private fun relativePath(root: Path, scipRoot: Path, relative: String): String? {
        // Document paths are resolved against the index root only when that root lies inside the
        // repository root. For example, root /r with index root /r/sub and path a.kt gives
        // sub/a.kt.
        val absolute = (if (scipRoot.startsWith(root)) scipRoot else root).resolve(relative).normalize()
        // Rejects paths that escape through "..", and rejects the root itself.
        if (!absolute.startsWith(root) || absolute == root) return null
        // Joining with "/" keeps keys the same on every platform.
        return root.relativize(absolute).joinToString("/")
    }

    private fun collectDefinitions(target: ArrayList<Pair<String, Place>>, document: ScipDocument) {
        for (occurrence in document.occurrences()) {
            // Symbols with the "local " prefix are document-scoped and cannot link across files.
            if (occurrence.definition && occurrence.symbol.isNotBlank() && !occurrence.symbol.startsWith("local ")) {
                target.add(occurrence.symbol to Place(document.relativePath(), occurrence.startLine))
            }
        }
    }

    /**
     * Parses the source file behind one SCIP document, records its callables and
     * the SCIP symbols found at each of its call sites.
     */
    private fun indexFile(
        rootPath: Path,
        scipRoot: Path,
        seenFiles: HashSet<String>,
        rows: Map<String, FileRow>,
        onMismatch: () -> Unit,
        fileHashes: HashMap<String, String>,
        callablesByFile: HashMap<String, List<Callable>>,
        unresolvedKeys: HashSet<String>,
        onUnresolved: () -> Unit,
        onMiss: (ScipMiss) -> Unit,
        callTargets: LinkedHashMap<String, LinkedHashSet<String>>,
        callSites: HashMap<String, Pair<String, Int>>,
        document: ScipDocument,
    ) {
        val relative = relativePath(rootPath, scipRoot, document.relativePath()) ?: return
        if (!seenFiles.add(relative)) return
        // Only files with a row are processed, and rows marked skipped are ignored.
        val row = rows[relative] ?: return
        if (row.skipped != null) return
        val file = rootPath.resolve(relative)
        // A file that cannot be read is skipped without being counted.
        val bytes = runCatching { Files.readAllBytes(file) }.getOrNull() ?: return
        // The file changed since it was indexed
        if (SourceIndexer.digestHex(bytes) != row.hash) {
            onMismatch()
            return
        }
        val text = String(bytes, Charsets.UTF_8)
        val language = Language.fromName(row.language) ?: return
        val source: ParsedSource = runCatching { ParserPool.withParser { SourceParser.parse(relative, language, text) } }.getOrNull() ?: return
        // The hash is recorded only after parsing succeeds, so this map marks exactly the files in
        // scope.
        fileHashes[relative] = row.hash
        callablesByFile[relative] = source.symbols
            .filter { it.callable }
            .map { Callable(it.id, it.name, it.startLine, it.endLine, it.kind == "constructor") }
        // Lines are split on '\n' and each '\r' is removed below, so CRLF files map to the same
        // columns.
        val lines = text.split('\n')
        for (call in source.calls) {
            val key = CompilerCalls.buildKey(call.callerId, call.line, call.name)
            // nameLine is one-based. A call without a usable name position is marked unresolved,
            // but it is not counted or reported.
            if (call.nameColumn >= 0 && call.nameLine >= 1 && call.nameLine <= lines.size) {
                val lineText = lines[call.nameLine - 1].removeSuffix("\r")
                // Converts the parser's column into the document's position encoding so the
                // occurrence lookup lines up.
                val column = ColumnMapper.map(lineText, call.nameColumn, document.positionEncoding())
                val symbols = document.occurrencesAt(call.nameLine - 1, column)
                    .filter { !it.definition && it.symbol.isNotBlank() && !it.symbol.startsWith("local ") }
                    .map { it.symbol }
                val matching = symbols.filter { matchesCallName(it, call.name) }
                if (matching.isEmpty()) {
                    unresolvedKeys += key
                    onUnresolved()
                    // NOTHING_THERE means no reference symbol sat at that position; OTHER_NAME
                    // means symbols were there, but none matched the call's name.
                    val reason = if (symbols.isEmpty()) ScipMiss.Reason.NOTHING_THERE else ScipMiss.Reason.OTHER_NAME
                    val found = symbols.mapNotNull { ScipSymbol.parse(it)?.name }.distinct().joinToString(", ")
                    onMiss(ScipMiss(relative, call.nameLine, call.name, reason, found))
                    continue
                }
                // Calls that share a key merge their symbols, and putIfAbsent keeps the first site
                // for miss reports.
                callTargets.getOrPut(key) { LinkedHashSet() }.addAll(matching)
                callSites.putIfAbsent(key, relative to call.nameLine)
                continue
            }
            unresolvedKeys += key
        }
    }

    /** Whether the symbol is the called function, or a constructor of the called type. */
    private fun matchesCallName(symbol: String, name: String): Boolean {
        // For example, a call named Foo matches a symbol whose name is <init> when its owner
        // descriptor is Foo. A call named new matches initialize.
        val parsed = ScipSymbol.parse(symbol) ?: return false
        val bare = name.removeSurrounding("`")
        if (parsed.name == bare) return true
        if (!isConstructorSymbol(parsed)) return false
        // The second-to-last descriptor is the owning type; it is null when the symbol has only
        // one descriptor.
        val owner = parsed.descriptors.getOrNull(parsed.descriptors.size - 2)
        return owner?.name == bare || (bare == "new" && parsed.name == "initialize")
    }

    private fun isConstructorSymbol(parsed: ScipSymbol): Boolean =
        parsed.name in constructorNames

    /**
     * The line is zero-based, as SCIP stores it.
     */
    private data class Place(val path: String, val line: Int)
    /**
     * startLine and endLine are compared against definition lines plus one, so they are one-based.
     */
    private data class Callable(val id: String, val name: String, val startLine: Int, val endLine: Int, val constructor: Boolean)
}
