/*
 * Bundles a schema's Exposed tables, integer version and associated Migrator.
 */
package app.indexer;

import java.util.List;

import org.jetbrains.exposed.v1.core.Table;

public interface SchemaDefinition {
  List<Table> getTables();
  int getVersion();
  Migrator migrator();
}
