/*
 * Holds a fixed pair of start and end offsets; nothing here checks their order.
 */
package unnamed;

/**
 * A span of text between two character offsets.
 */
public class LocationRange {

    private final int start;
    private final int end;

    public LocationRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
