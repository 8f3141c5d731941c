package unnamed;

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
    private volatile DownloadState state = DownloadState.NOT_RUNNING;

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
}
