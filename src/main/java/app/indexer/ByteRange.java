/*
 * Holds an immutable pair of long start and end offsets; their order is never checked.
 */
package app.indexer;

public final class ByteRange {
  private final long start;
  private final long end;

  public ByteRange(long start, long end) {
    this.start = start;
    this.end = end;
  }

  public final long getStart() { return start; }
  public final long getEnd() { return end; }
}
