/*
 * Base for Lucene-backed location sources that turn ranges of global offsets into readable
 * file-and-position text. A JSON array of offset and file-name pairs becomes an OffsetTable.
 * buildLines then formats each range of a batch as one line. It maps both ends to
 * file:relative-offset and splits them at their shared directory prefix. Subclasses work with the
 * reader and with the closed, initialized, lineCount and path fields; reset clears only closed.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;

public abstract class IndexedLocationMapper implements LocationSource {
  /**
   * Nanoseconds elapsed since a start value taken from System.nanoTime.
   */
  public static long elapsedSince(long startTime) {
    return System.nanoTime() - startTime;
  }

  protected final IndexReader indexReader;
  protected final boolean ignoreDeletes;

  protected int lineCount;
  protected String path;
  protected boolean closed = false;
  protected boolean initialized = false;

  protected IndexedLocationMapper(IndexReader indexReader, boolean ignoreDeletes) {
    this.indexReader = indexReader;
    this.ignoreDeletes = ignoreDeletes;
  }

  protected List<String> buildLines(List<LocationRange> batch, OffsetTable offsets) {
    List<String> lines = new ArrayList<>();
    for (LocationRange result : batch)
      lines.add(offsets.diffLocations(result.getStart(), result.getEnd()));
    return lines;
  }

  public boolean isIgnoreDeletes() {
    return ignoreDeletes;
  }

  /**
   * Each inner array holds the start offset as a JSON number first and the file name second.
   */
  protected OffsetTable loadOffsets(String offsetData) {
    Object[][] rawOffsets = new JsonConverter().fromJson(offsetData, Object[][].class);
    return new OffsetTable(rawOffsets);
  }

  protected void reset() {
    closed = false;
  }

  protected static class OffsetTable {
    private final int[] offsets;
    private final String[] fileNames;

    public OffsetTable(Object[][] rawOffsets) {
      offsets = new int[rawOffsets.length];
      fileNames = new String[rawOffsets.length];

      for (int i = 0; i < rawOffsets.length; i++) {
        offsets[i] = ((Number)rawOffsets[i][0]).intValue();
        fileNames[i] = (String)rawOffsets[i][1];
      }
    }

    /**
     * Compares characters until the first ':' in left or the first difference, remembering the
     * last shared '/'. For example, a/b.txt:3 and a/c.txt:9 share up to index 1, which gives
     * a,/b.txt:3,/c.txt:9. With no shared slash the prefix is empty and the result starts with a
     * comma.
     */
    private String splitAtCommonPrefix(String left, String right) {
      int index = 0;
      int max = Math.min(left.length(), right.length());
      for (int i = 0; i < max; i++) {
        char l = left.charAt(i);
        char r = right.charAt(i);

        if (l == ':')
          break;

        if (l != r)
          break;

        if (l == '/')
          index = i;
      }
      String prefixed = left.substring(0, index) + "," + left.substring(index);
      return prefixed + "," + right.substring(index);
    }

    /**
     * A boundary offset belongs to the earlier segment, and anything past the last offset belongs
     * to the last segment. With offsets 0, 100 and 250, location 100 maps to segment 0, 150 to
     * segment 1 and 300 to segment 2.
     */
    private int findSegment(int location) {
      int prev = 0;
      for (int i = 1; i < offsets.length; i++) {
        if (prev <= location && location <= offsets[i])
          return i - 1;
        prev = offsets[i];
      }
      return offsets.length - 1;
    }

    /**
     * The position is relative to the segment start, so 150 with the offsets above becomes
     * fileNames[1]:50.
     */
    private String formatLocation(int location) {
      int index = findSegment(location);
      return (fileNames[index] + ":" + (location - offsets[index]));
    }

    protected String diffLocations(int left, int right) {
      String leftString = formatLocation(left);
      String rightString = formatLocation(right);
      return splitAtCommonPrefix(leftString, rightString);
    }
  }
}
