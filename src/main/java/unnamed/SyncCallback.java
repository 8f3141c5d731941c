/*
 * No-op implementation of SyncManager.Listener that adds empty hooks for creating and loading
 * group shares and for refreshing groups. A subclass overrides only the results it needs, and
 * onSyncCompleted comes from the interface default.
 */
package unnamed;

/**
 * Hears the group repository's share and refresh results, and how a sync ends; every method does
 * nothing unless overridden. May be called off the main thread.
 */
public class SyncCallback implements SyncManager.Listener {

    public void onGroupShareCreated(String groupUuid, String link) {
    }

    public void onGroupShareCreateFailed(String groupUuid, ErrorInfo error) {
    }

    /** link is null when the group has no share yet. */
    public void onGroupShareLoaded(String groupUuid, String link, String shareName) {
    }

    public void onGroupShareLoadFailed(String groupUuid, ErrorInfo error) {
    }

    public void onGroupsRefreshed() {
    }

    public void onGroupsRefreshFailed(ErrorInfo error) {
    }
}
