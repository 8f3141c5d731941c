package unnamed;

import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The annotation groups in the local store, and their shares on the server. Share and refresh
 * results go to the sync callbacks.
 */
public class GroupRepository {
    private final List<SyncCallback> callbacks = new CopyOnWriteArrayList<>();

    public void addSyncCallback(SyncCallback callback) {
        callbacks.add(callback);
    }

    public void removeSyncCallback(SyncCallback callback) {
        callbacks.remove(callback);
    }

    /** The stored group with this uuid; null if there is none. */
    public Group findGroup(String uuid) {
        return App.getDatabase().findGroup(uuid);
    }

    /** All stored groups, in a list the caller may change. */
    public List<Group> getGroups() {
        return App.getDatabase().query(Group.class, "TRUE");
    }

    /** Loads the groups from the server; then onGroupsRefreshed or onGroupsRefreshFailed. */
    public void refreshAll() {
        // TODO(annotations): load the groups from the server
    }

    /** Loads the group's share; then onGroupShareLoaded or onGroupShareLoadFailed. */
    public void refreshGroup(Group group) {
        // TODO(annotations): load the group's share link and name from the server
    }

    /** Shares the group under a name; then onGroupShareCreated or onGroupShareCreateFailed. */
    public void createGroupShare(Group group, String shareName) {
        // TODO(annotations): create the share on the server
    }
}
