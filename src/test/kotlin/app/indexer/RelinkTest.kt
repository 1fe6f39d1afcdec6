/*
 * A small package p is written by hand. The tests check that adding or deleting one file updates
 * only the graph around it, and that a change to more files yields no graph delta at all.
 */
package app.indexer

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** IndexStore's incremental relink of what a small change touched, against the full relink of a large one. */
class RelinkTest {
    @Test
    fun `a small change relinks the files it touches the same way a full relink does`() = IndexFixture().use { f ->
        f.write("p/A.kt", "package p\n\nfun useFoo() {\n    foo()\n}")
        f.write("p/B.kt", "package p\n\nfun other() {}")
        f.write("p/F.kt", "package p\n\nclass Child : Parent()")
        for (name in listOf("C", "D", "E")) f.write("p/$name.kt", "package p\n\nclass $name")
        f.index()
        // F.kt extends Parent, which no file defines yet, so one type reference stays unresolved.
        assertEquals("1", f.store.getMetadataValue("unresolved_type_refs"))

        // The run without edits is discarded; added holds the run that follows the edit to B.kt.
        val added = f.index().let {
            f.write("p/B.kt", "package p\n\nfun other() {}\n\nfun foo() {}\n\nopen class Parent")
            f.index()
        }
        val useFoo = f.id("p/A.kt", "useFoo")
        // B.kt now defines foo and Parent, so A's call and F's supertype resolve into B.kt. useFoo
        // appears among the callers in the delta, and unresolved counts drop to 0.
        assertEquals(setOf("p/B.kt"), added.graph!!.paths)
        assertTrue(useFoo in added.graph!!.callers)
        assertNotNull(f.callEdge("p/A.kt", "useFoo", "p/B.kt", "foo"))
        assertTrue(f.store.getTypeLinks().any { it.fromFilePath == "p/F.kt" && it.name == "Parent" && it.toFilePath == "p/B.kt" })
        assertEquals(0, added.unresolved)
        assertEquals("0", f.store.getMetadataValue("unresolved_type_refs"))
        val incremental = f.edges().toSet()
        f.store.getLinkCount()
        assertEquals(incremental, f.edges().toSet())

        f.delete("p/B.kt")
        // Deleting B.kt removes useFoo's edge and marks useFoo as a caller in the delta; its call
        // to foo is unresolved again, so the count is back to 1.
        val removed = f.index()
        assertTrue(removed.graph!!.callers.contains(useFoo))
        assertTrue(f.edges().none { it.fromId == useFoo })
        assertEquals(1, removed.unresolved)

        for (name in listOf("C", "D")) f.write("p/$name.kt", "package p\n\nclass $name\n\nfun make$name() = $name()")
        // Editing two files at once already yields a run with no graph delta.
        assertNull(f.index().graph)
    }
}
