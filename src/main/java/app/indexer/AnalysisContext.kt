package app.indexer

import com.altatix.sourceparser.parse.ParsedSource

/** What an extension reads of one parsed file: its text and its parsed source. */
class AnalysisContext(val text: String, val source: ParsedSource)
