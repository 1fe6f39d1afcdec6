/*
 * Declares migrate, which receives a caller-supplied Exposed JDBC transaction and lookup table,
 * and analyzeProject, which takes a path, language and context.
 */
package app.indexer;

import com.altatix.sourceparser.Language;

import org.jetbrains.exposed.v1.jdbc.JdbcTransaction;

public interface Migrator {
  void migrate(final JdbcTransaction tx, final LookupTable lookupTable);

  void analyzeProject(String path, Language language, AnalysisContext analysisContext);
}
