// Stand-in for the outside module com.altatix.scip (ScipDescriptor): a small replacement written from its callers.
package com.altatix.scip

/** One descriptor of a SCIP symbol: its name and its kind. */
class ScipDescriptor(val name: String, val suffix: Suffix) {
    enum class Suffix { NAMESPACE, TYPE, TERM, METHOD, TYPE_PARAMETER, PARAMETER, META, MACRO, LOCAL }
}
