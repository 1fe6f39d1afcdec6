/*
 * Progress callback that receives a stage label plus processed and total counts.
 */
package app.indexer;

public interface Reporter {
  void report(String stage, int processed, int total);
}
