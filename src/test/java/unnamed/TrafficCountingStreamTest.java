/*
 * Tests TrafficCountingStream, which tallies written bytes into one entry per key chosen with
 * setCurrentKey; switching back to an earlier key adds to that key's existing entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrafficCountingStreamTest {
    @Test
    public void countsBytesPerKeyAndPausesWithoutOne() {
        StreamKey first = new StreamKey() { };
        StreamKey second = new StreamKey() { };
        TrafficCountingStream stream = new TrafficCountingStream(null);

        stream.write(new byte[10]);
        stream.setCurrentKey(first);
        stream.write(1);
        stream.write(new byte[8], 2, 3);
        stream.setCurrentKey(second);
        stream.write(new byte[5]);
        stream.setCurrentKey(first);
        stream.write(2);

        // first gets 1 + 3 + 1 = 5 (the single byte, three bytes from offset 2, and the last
        // single byte), second the 5-byte array.
        assertEquals(5, stream.getEntries().get(first).getBytes());
        assertEquals(5, stream.getEntries().get(second).getBytes());
        // Of the 20 bytes written, 10 went out before any key was set and 10 under a key;
        // getBytesWritten is 10.
        assertEquals(10, stream.getBytesWritten());
    }
}
