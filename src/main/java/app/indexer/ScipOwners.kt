/*
 * Turns a parsed SCIP symbol into its chain of enclosing names. Example: a method inside type T of
 * package p gives [p, T], because the method's own descriptor is the last one and is dropped.
 */
package app.indexer

import com.altatix.scip.ScipDescriptor.Suffix
import com.altatix.scip.ScipSymbol

/** Derives the owner names of a SCIP symbol from its descriptors. */
object ScipOwners {
    private val skipped = setOf(Suffix.TYPE_PARAMETER, Suffix.PARAMETER, Suffix.META, Suffix.LOCAL)

    /** The names of all descriptors before the last, outermost first, without type parameters, parameters, meta and locals. */
    fun ownersOf(symbol: ScipSymbol): List<String> =
        symbol.descriptors.dropLast(1).filter { it.suffix !in skipped }.map { it.name }
}
