/*
 * Supplies two fixed name sets, directory names to skip and lock file names, exposed only through
 * static getters that return the same shared instances.
 */
package app.indexer;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class ProjectFilters {
  /**
   * Entries are bare names without slashes, and set lookups are case-sensitive, so Pods does not
   * match pods.
   */
  private static final Set<String> ignoredDirectories = SetsKt.setOf(
      ".git",
      ".hg",
      ".svn",
      ".gradle",
      ".idea",
      ".vscode",
      ".agent",
      ".claude",
      "node_modules",
      "bower_components",
      "build",
      "dist",
      "target",
      "out",
      "coverage",
      ".venv",
      "venv",
      "env",
      "__pycache__",
      ".tox",
      ".mypy_cache",
      ".pytest_cache",
      "vendor",
      ".next",
      ".nuxt",
      ".turbo",
      ".cache",
      "Pods",
      "DerivedData",
      ".build",
      ".swiftpm",
      "Carthage",
      "cmake-build-debug",
      "cmake-build-release",
      ".dart_tool");

  /**
   * Only these three exact file names are listed; any other file name is absent.
   */
  private static final Set<String> lockFiles = SetsKt.setOf(
      "package-lock.json",
      "npm-shrinkwrap.json",
      "pnpm-lock.yaml");


  /**
   * setOf keeps the listed iteration order, so callers walking the set see entries in declaration
   * order.
   */
  public static final Set<String> getIgnoredDirectories() {
      return ignoredDirectories;
    }

  public static final Set<String> getLockFiles() {
      return lockFiles;
    }
}
