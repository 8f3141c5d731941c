/*
 * Reads annotation groups from the local database and calls the server's annotations/groups path
 * for the group list and for shares. Each server call is queued on one background thread and built
 * as an ApiRequest with the session token. Its answer or error is posted back to the main thread.
 * There the success handler updates the store first and only then tells every registered
 * SyncCallback, so a callback that reads the store sees the new state. A callback must be
 * registered before a call finishes to hear of it.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.softproduct.mylbw.api.impl.dto.GroupUuidDto;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The annotation groups in the local store, and their shares on the server. Share and refresh
 * results go to the sync callbacks, on the main thread.
 */
public class GroupRepository {
    /**
     * A copy-on-write list lets a callback add or remove itself while the list is being walked,
     * since each loop iterates a snapshot.
     */
    private final List<SyncCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * A single thread runs the requests one at a time, in the order they were sent.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The server's answers: the reader's groups, a group's share, and an invitation's group. */
    static class Answer {
        List<Group> groups;
        String link;
        String shareName;
        String name;
        String ownerName;
    }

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
        send("list", null, answer -> {
            for (Group group : answer.groups) {
                App.getDatabase().save(group);
            }
            for (SyncCallback callback : callbacks) {
                callback.onGroupsRefreshed();
            }
        }, error -> {
            for (SyncCallback callback : callbacks) {
                callback.onGroupsRefreshFailed(error);
            }
        });
    }

    /** Loads the group's share; then onGroupShareLoaded or onGroupShareLoadFailed. */
    public void refreshGroup(Group group) {
        String uuid = group.getUuid();
        GroupUuidDto dto = new GroupUuidDto();
        dto.setUuid(uuid);
        send("getShare", dto, answer -> {
            // A non-null link means the group is shared; the server's share name is stored with
            // it.
            saveShare(uuid, answer.link != null, answer.shareName);
            for (SyncCallback callback : callbacks) {
                callback.onGroupShareLoaded(uuid, answer.link, answer.shareName);
            }
        }, error -> {
            for (SyncCallback callback : callbacks) {
                callback.onGroupShareLoadFailed(uuid, error);
            }
        });
    }

    /** Shares the group under a name; then onGroupShareCreated or onGroupShareCreateFailed. */
    public void createGroupShare(Group group, String shareName) {
        String uuid = group.getUuid();
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("shareName", shareName);
        send("createShare", body, answer -> {
            // The stored name is the one the caller passed, since only the link is read from this
            // answer.
            saveShare(uuid, true, shareName);
            for (SyncCallback callback : callbacks) {
                callback.onGroupShareCreated(uuid, answer.link);
            }
        }, error -> {
            for (SyncCallback callback : callbacks) {
                callback.onGroupShareCreateFailed(uuid, error);
            }
        });
    }

    /** Stores the share state of the stored group, as ShareGroupRequest does when a share stops. */
    private void saveShare(String uuid, boolean shared, String shareName) {
        Group group = findGroup(uuid);
        // A group that is not in the store is skipped, but the callbacks still run afterwards.
        if (group != null) {
            group.setShared(shared);
            group.setShareName(shareName);
            // Only the two share columns are written, leaving the group's other stored fields as
            // they are.
            App.getDatabase().saveFields(group, "is_shared", "share_name");
        }
    }

    /**
     * Sends a group call with the session token off the main thread; the answer goes to onAnswer,
     * an error to onError, both on the main thread.
     */
    void send(String action, Object body, Consumer<Answer> onAnswer, Consumer<ErrorInfo> onError) {
        executor.execute(() -> new ApiRequest<Answer>(App.getConnectionProvider()) {
            @Override
            protected void buildRequest(RequestBuilder builder) {
                // responseType tells the request which class to read the answer into.
                responseType = Answer.class;
                setAuthToken(getSession().getToken());
                builder.setPath("annotations/groups");
                builder.setAction(action);
                builder.setBody(body);
            }

            @Override
            protected void onSuccess(Answer answer) {
                mainHandler.post(() -> onAnswer.accept(answer));
            }

            @Override
            protected void onError(ErrorInfo errorInfo) {
                // The request's default error handling runs only when shouldHandleError allows it;
                // the caller's onError is posted in either case.
                if (shouldHandleError(errorInfo)) {
                    super.onError(errorInfo);
                }
                mainHandler.post(() -> onError.accept(errorInfo));
            }
        }.execute());
    }
}
