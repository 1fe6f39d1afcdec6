/*
 * Immutable pairing of an integer version with a MigrationStep; the constructor accepts any
 * version and any step without validation.
 */
package app.indexer;

public final class VersionedMigration {
  private final int version;
  private final MigrationStep migration;

  public VersionedMigration(int version, MigrationStep migration) {
    this.version = version;
    this.migration = migration;
  }

  public final int getVersion() { return version; }
  public final MigrationStep getMigration() { return migration; }
}
