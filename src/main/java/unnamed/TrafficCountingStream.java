package unnamed;

import android.os.Handler;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * An {@link OutputStream} that counts the number of bytes written to it.
 *
 * If the current stream key has been set using {@link #setCurrentKey(StreamKey)},
 * the counter for each key is kept in the map returned by {@link #getEntries()}.
 */
public final class TrafficCountingStream extends OutputStream implements KeySink {

    private final Handler handler;
    private final Map<StreamKey, ByteCounter> entries;

    private StreamKey currentKey;
    private ByteCounter currentEntry;
    private int bytesWritten;

    public TrafficCountingStream(Handler handler) {
        this.handler = handler;
        this.entries = new HashMap<>();
    }

    /**
     * Switching back to an earlier key reuses its existing counter. A null key pauses all counting
     * until another key is set.
     */
    @Override
    public void setCurrentKey(StreamKey key) {
        currentKey = key;
        currentEntry = (key != null ? entries.get(key) : null);
    }

    /**
     * Bytes are counted only while a key is set. A key's counter is created on its first recorded
     * bytes, not when the key is set. bytesWritten sums over all keys. The compound += narrows the
     * long to int, so totals past Integer.MAX_VALUE wrap silently.
     */
    public final void recordBytes(long length) {
        if (currentKey != null) {
            if (currentEntry == null) {
                currentEntry = new ByteCounter(handler, currentKey);
                entries.put(currentKey, currentEntry);
            }

            if (currentEntry != null) {
                currentEntry.addBytes(length);
            }

            bytesWritten += length;
        }
    }

    public final int getBytesWritten() {
        return bytesWritten;
    }

    public final Map<StreamKey, ByteCounter> getEntries() {
        return entries;
    }

    @Override
    public void write(int b) {
        recordBytes(1);
    }

    @Override
    public void write(byte[] buffer) {
        Preconditions.checkNotNullParameter(buffer, "buffer");
        recordBytes(buffer.length);
    }

    /**
     * Only count is recorded. offset is neither used nor checked, and no data is kept.
     */
    @Override
    public void write(byte[] buffer, int offset, int count) {
        Preconditions.checkNotNullParameter(buffer, "buffer");
        recordBytes(count);
    }
}
