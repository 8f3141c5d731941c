/*
 * Hands out one DownloadTask per version id, made on first request and kept for the manager's
 * whole life, plus a single AnnotationSyncTask that all callers share.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a download task per version, and the annotation sync task.
 */
public class DownloadManager {
    private final Map<Long, DownloadTask> tasks = new HashMap<>();
    private final AnnotationSyncTask annotationSyncTask = new AnnotationSyncTask();

    /** The version's task; one that never ran is NOT_RUNNING. Never null. */
    public synchronized DownloadTask getTask(long versionId) {
        // Synchronized, so two threads asking for the same new version get the same task, not two.
        DownloadTask task = tasks.get(versionId);
        if (task == null) {
            task = new DownloadTask(versionId);
            tasks.put(versionId, task);
        }
        return task;
    }

    public DownloadTask getDownloadTask(long versionId) {
        return getTask(versionId);
    }

    public AnnotationSyncTask getAnnotationSyncTask() {
        return annotationSyncTask;
    }
}
