/*
 * Serializes a parsed symbol's parameters and blocks to JSON strings, ready to be stored together
 * as one row.
 */
package app.indexer

import com.altatix.client.Json
import com.altatix.sourceparser.parse.ParsedSymbol

/** The JSON columns of a symbol's `symbol_bodies` row: its parameters and its blocks. */
class SymbolBody(val parameters: String, val blocks: String) {
    companion object {
        fun fromSymbol(symbol: ParsedSymbol): SymbolBody =
            SymbolBody(Json.write(symbol.parameters), Json.write(symbol.blocks))
    }
}
