/*
 * Accumulates a running byte total for one stream key; the Handler and key are kept for code in
 * the package to read.
 */
package unnamed;

import android.os.Handler;

/**
 * The number of bytes written for one key.
 */
public final class ByteCounter {
    final Handler handler;
    final StreamKey key;
    private long bytes;

    ByteCounter(Handler handler, StreamKey key) {
        this.handler = handler;
        this.key = key;
    }

    void addBytes(long count) {
        bytes += count;
    }

    public long getBytes() {
        return bytes;
    }
}
