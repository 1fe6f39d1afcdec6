package app.indexer

import com.altatix.codeindexer.compiler.CompilerVerdict
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.codeindexer.resolve.CallResolver
import com.altatix.codeindexer.resolve.CallResolver.Call
import com.altatix.codeindexer.resolve.CallResolver.Callable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** CallResolver's reasons and ambiguity rules, the per-family CallRules and ImportTable. */
class CallResolverTest {
    private fun callable(id: String, name: String, owner: String = "", kind: String = "method", family: String = "kotlin", path: String = "a.kt") =
        Callable(id, name, owner, kind, family, path)

    private fun call(name: String, receiver: String? = null, type: String? = null, constructs: Boolean = false, family: String = "kotlin", path: String = "a.kt", args: String = "") =
        Call("caller", name, receiver, type, args, 3, constructs, family, path)

    /**
     * imports are built into an ImportTable first; the calling callable is not added here, so
     * tests that need it pass it in, as reason() does.
     */
    private fun resolve(callables: List<Callable>, vararg calls: Call, imports: List<TypeRefRow> = emptyList(), verdicts: CallVerdicts = CallVerdicts.DEFAULT) =
        CallResolver.resolve(callables, calls.toList(), verdicts = verdicts, imports = ImportTable.build(imports.asSequence()))

    /** The reason the single call resolved with, or null when it stayed unresolved. */
    private fun reason(callables: List<Callable>, call: Call, imports: List<TypeRefRow> = emptyList(), verdicts: CallVerdicts = CallVerdicts.DEFAULT) =
        resolve(listOf(caller) + callables, call, imports = imports, verdicts = verdicts).edges.singleOrNull { it.type == "call" }?.let { "${it.toId}:${it.confidence}" }

    /**
     * Its owner Service is what the same-owner rule compares against.
     */
    private val caller = callable("caller", "run", owner = "Service")

    @Test
    fun `constructions resolve to a single constructor of the owner, by exact owner or dotted suffix`() {
        val ctor = callable("c1", "Foo", owner = "a.Foo", kind = "constructor")
        // Call name Foo matches owner a.Foo as the part after a dot.
        assertEquals("c1:constructor", reason(listOf(ctor), call("Foo", constructs = true)))
        // a.Foo is a plain string suffix of xa.Foo but does not start at a dot, so nothing
        // matches.
        assertEquals(null, reason(listOf(callable("c2", "Foo", owner = "xa.Foo", kind = "constructor")), call("a.Foo", constructs = true)))
        // Two constructors named Foo in different owners make the construction ambiguous, so no
        // edge is drawn.
        assertEquals(null, reason(listOf(ctor, callable("c3", "Foo", owner = "b.Foo", kind = "constructor")), call("Foo", constructs = true)))
        // A java construction does not reach the kotlin constructor.
        assertEquals(null, reason(listOf(ctor), call("Foo", constructs = true, family = "java")))
    }

    @Test
    fun `a receiver type picks the owner, and a known type that matches nothing stays unresolved`() {
        val repoSave = callable("r", "save", owner = "model.Repo")
        val otherSave = callable("o", "save", owner = "Other")
        // Type Repo matches owner model.Repo after a dot and picks it over Other.save.
        assertEquals("r:receiver-type", reason(listOf(repoSave, otherSave), call("save", receiver = "x", type = "Repo")))
        // odel.Repo ends model.Repo but not at a dot, and a type that matches no owner gives no
        // edge.
        assertEquals(null, reason(listOf(repoSave, otherSave), call("save", receiver = "x", type = "odel.Repo")))
        // With no type given, a receiver spelled like a type is matched against owners the same
        // way.
        assertEquals("r:receiver-type", reason(listOf(repoSave, otherSave), call("save", receiver = "Repo")))
        // A known type that matches no owner stays unresolved even though save has only one
        // declaration.
        assertEquals(null, reason(listOf(repoSave), call("save", receiver = "x", type = "Store")))
        // Without a type, the only save in the index is taken by unique name.
        assertEquals("r:unique-name", reason(listOf(repoSave), call("save", receiver = "x")))
    }

    @Test
    fun `an unqualified call prefers the one member of the caller's owner, then a unique name`() {
        val own = callable("own", "check", owner = "Service")
        val elsewhere = callable("else", "check", owner = "Other")
        // The caller's owner Service has exactly one check, so it wins over Other.check.
        assertEquals("own:same-owner", reason(listOf(own, elsewhere), call("check", receiver = "this")))
        // Two checks elsewhere and none in Service leave nothing to prefer, so no edge is drawn.
        assertEquals(null, reason(listOf(elsewhere, callable("e2", "check", owner = "Third")), call("check")))
        // Two checks inside Service itself are ambiguous too.
        assertEquals(null, reason(listOf(own, callable("own2", "check", owner = "Service")), call("check")))
    }

    @Test
    fun `compiler verdicts win, external ones are counted and a target outside the index falls back`() {
        val repoSave = callable("r", "save", owner = "Repo")
        val otherSave = callable("o", "save", owner = "Other")
        // The verdict names o, so o wins although the name alone cannot choose between the two
        // saves.
        assertEquals("o:compiler", reason(listOf(repoSave, otherSave), call("save", receiver = "x"), verdicts = { CompilerVerdict.Target("o", "b.kt") }))
        // Target gone is not among the callables, so resolution falls back to the unique-name
        // rule.
        assertEquals("r:unique-name", reason(listOf(repoSave), call("save", receiver = "x"), verdicts = { CompilerVerdict.Target("gone", "b.kt") }))
        val external = resolve(listOf(caller, repoSave), call("save"), verdicts = { CompilerVerdict.External })
        // An External verdict is counted in external, not as unresolved.
        assertEquals(1 to 0, external.external to external.unresolved)
        val missing = resolve(listOf(caller), call("nothing"), call("save"))
        // Both calls without a target are counted against the caller's file a.kt.
        assertEquals(mapOf("a.kt" to 2), missing.unresolvedByPath)
    }

    @Test
    fun `calls on one line to one target give one call edge and one data edge`() {
        val target = callable("t", "save", owner = "Service")
        val result = resolve(listOf(caller, target), call("save", args = " user "), call("save", args = "other"))
        // One call edge remains, and its data edge is labelled with the first call's argument text
        // trimmed from " user " to "user"; the second call's "other" adds no edge.
        assertEquals(listOf("call" to "save", "data" to "user"), result.edges.map { it.type to it.label })
        // Every edge id is at most 40 characters long.
        assertTrue(result.edges.all { it.id.length <= 40 })
    }

    @Test
    fun `each family's rule decides whether a unique name is the callee`() {
        // Builds a top-level function named helper in the given family and file.
        val function = { family: String, path: String -> callable("f", "helper", kind = "function", family = family, path = path) }
        val javaCaller = callable("caller", "run", owner = "Service", family = "java")
        // Reports whether any call edge was drawn, with self as the calling callable.
        fun edge(c: Callable, self: Callable, call: Call, imports: List<TypeRefRow> = emptyList()) =
            resolve(listOf(self, c), call, imports = imports).edges.any { it.type == "call" }

        // In kotlin a unique function name resolves even through the receiver util.
        assertTrue(edge(function("kotlin", "b.kt"), caller, call("helper", receiver = "util")))
        assertTrue(edge(function("java", "b.java"), javaCaller, call("helper", family = "java")))
        // In java the same unique name resolves only without a receiver.
        assertFalse(edge(function("java", "b.java"), javaCaller, call("helper", receiver = "util", family = "java")))

        val goCaller = callable("caller", "Run", owner = "", kind = "function", family = "go", path = "cmd/main.go")
        // In go a bare call reaches a function in the caller's directory cmd but not one in lib.
        assertTrue(edge(function("go", "cmd/util.go"), goCaller, call("helper", family = "go", path = "cmd/main.go")))
        assertFalse(edge(function("go", "lib/util.go"), goCaller, call("helper", family = "go", path = "cmd/main.go")))
        val goImport = TypeRefRow("cmd/main.go", "*", 1, "import", "example.com/app/lib/v2", null, "go")
        // With the import path example.com/app/lib/v2, receiver lib reaches app/lib/util.go; the
        // trailing v2 does not stop lib from naming that import.
        assertTrue(edge(function("go", "app/lib/util.go"), goCaller, call("helper", receiver = "lib", family = "go", path = "cmd/main.go"), listOf(goImport)))

        val pyCaller = callable("caller", "run", owner = "", kind = "function", family = "python", path = "app.py")
        val pyMethod = callable("m", "helper", owner = "Tools", family = "python", path = "tools.py")
        // A python method reached through the untyped receiver t is not linked without an import.
        assertFalse(edge(pyMethod, pyCaller, call("helper", receiver = "t", family = "python", path = "app.py")))
        val pyImport = TypeRefRow("app.py", "Tools", 1, "import", "tools", null, "python")
        // Once app.py imports Tools from module tools, the same call links to Tools.helper.
        assertTrue(edge(pyMethod, pyCaller, call("helper", receiver = "t", family = "python", path = "app.py"), listOf(pyImport)))
    }

    @Test
    fun `the import table records names, default aliases and Go import chains`() {
        val table = ImportTable.build(
            sequenceOf(
                TypeRefRow("a.ts", "default", 1, "import", "./x", "X", "js"),
                TypeRefRow("a.ts", "Y", 2, "import", "./y", null, "js"),
                TypeRefRow("m.go", "*", 1, "import", "example.com/app/config/v3", null, "go"),
                TypeRefRow("m.go", "*", 2, "import", "solo", "s", "go"),
            ),
        )
        // An import with a default alias records the alias X as well as the names default and Y.
        assertTrue(table.containsName("a.ts", "X") && table.containsName("a.ts", "Y") && table.containsName("a.ts", "default"))
        assertFalse(table.containsName("b.ts", "X"))
        // config names the import example.com/app/config/v3, and app/config matches it although
        // that path ends in v3.
        assertTrue(table.matchesSuffix("m.go", "config", "app/config"))
        // other/config is not a suffix of that import path.
        assertFalse(table.matchesSuffix("m.go", "config", "other/config"))
        // The import solo bound to the alias s does not match s with suffix solo.
        assertFalse(table.matchesSuffix("m.go", "s", "solo"))
        // A suffix made only of slashes never matches.
        assertFalse(table.matchesSuffix("m.go", "config", "///"))
    }
}
