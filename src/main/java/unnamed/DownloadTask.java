/*
 * Tracks one version's download: queue() moves it from NOT_RUNNING to QUEUED, the running download
 * registers its connection with attach, and cancel() sets a flag that attach reports and closes
 * any attached connection.
 */
package unnamed;

import java.net.HttpURLConnection;

/**
 * The download of one version's content, as the download manager tracks it.
 */
public class DownloadTask {

    public enum DownloadState {
        NOT_RUNNING,
        IN_PROGRESS,
        QUEUED
    }

    private final long versionId;
    /**
     * The fields are volatile because cancel and getState may be called from a thread other than
     * the download's.
     */
    private volatile DownloadState state = DownloadState.NOT_RUNNING;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public DownloadTask(long versionId) {
        this.versionId = versionId;
    }

    public long getVersionId() {
        return versionId;
    }

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    /** Queues a task that is not running; false when it is queued or running already. */
    synchronized boolean queue() {
        if (state != DownloadState.NOT_RUNNING) return false;
        state = DownloadState.QUEUED;
        // Queuing again clears an earlier cancel, so a cancelled task can be queued and run again.
        cancelled = false;
        return true;
    }

    /** The running download's connection (null when it ends); false when it was cancelled. */
    boolean attach(HttpURLConnection connection) {
        this.connection = connection;
        return !cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Stops the download: a queued one does not start, a running one's connection closes and it
     * keeps no more data. May wait for the connection.
     */
    public void cancel() {
        // The flag is set before the connection is read, so any attach after this returns false.
        cancelled = true;
        // Read once into a local, so an attach(null) in between cannot leave the check and the
        // disconnect looking at different values.
        HttpURLConnection running = connection;
        if (running != null) running.disconnect();
    }
}
