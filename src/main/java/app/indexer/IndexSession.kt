package app.indexer

import com.altatix.codeindexer.model.FileRow
import com.altatix.sourceparser.parse.ParsedSource

/**
 * One slice of a load, ready to be written: the parsed files, the rows stored without a tree
 * (skipped or unparsable), the reused rows whose size or mtime changed, every path but the
 * reused ones, the slice's migrators, and the bodies worked out beside the parse.
 */
class IndexSession(
    val parsed: List<Pair<FileRow, ParsedSource>>,
    val skipped: List<FileRow>,
    val touched: List<FileRow>,
    val paths: List<String>,
    val migrators: List<Migrator>,
    val reusedBodies: Map<ParsedSource, List<SymbolBody>>,
)
