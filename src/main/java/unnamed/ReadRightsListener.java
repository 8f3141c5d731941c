/*
 * A callback interface for three separate events: the read-rights verdict, a failed request, and
 * annotation sync starting or stopping.
 */
package unnamed;

/**
 * Hears the outcome of the read-rights check of a RABRS reader, and whether annotations sync.
 */
public interface ReadRightsListener {
    void onReadRightsChecked(boolean hasReadRights);

    void onRequestFailed(ErrorInfo errorInfo);

    void onSyncStateChanged(boolean isSyncingAnnotations);
}
