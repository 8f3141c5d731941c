/*
 * Group changes made here write the local database first and then call the server through the
 * group repository. unsubscribe is the exception: it waits for the server before deleting. The
 * selected group, the one that new annotations go to, is a single uuid in the app preferences, and
 * any group deleted or left stops being selected. Listeners are registered twice, with the app's
 * event bus and in a local list that the success and error callbacks walk.
 */
package unnamed;

import com.softproduct.mylbw.api.impl.dto.GroupUuidDto;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Operations on annotation groups. The server calls run off the main thread; their results go to
 * the group listeners.
 */
public class AnnotationService {
    private static final String KEY_SELECTED_GROUP = "selected_annotation_group";
    /**
     * A single thread, so stopSharing requests run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<GroupOperationListener> listeners = new CopyOnWriteArrayList<>();

    public void addGroupListener(GroupOperationListener listener) {
        // Also registered with the app events, so removeGroupListener must undo both.
        App.getInstance().getEvents().addListener(listener);
        listeners.add(listener);
    }

    public void removeGroupListener(GroupOperationListener listener) {
        App.getInstance().getEvents().removeListener(listener);
        listeners.remove(listener);
    }

    /** The id of the annotation sync session; null while there is none. */
    public String getSessionId() {
        return App.getAccounts().getAnnotationSyncSession();
    }

    /** Makes the group the one that new annotations go to. */
    public void selectGroup(String groupUuid) {
        App.getSettings().getPreferences().edit().putString(KEY_SELECTED_GROUP, groupUuid).apply();
    }

    /** The groups a new annotation goes to: the selected one, or none while none is selected. */
    public List<String> getSelectedGroupUuids() {
        String groupUuid = App.getSettings().getPreferences().getString(KEY_SELECTED_GROUP, null);
        // At most one uuid; an empty list when nothing is selected.
        return groupUuid == null ? List.of() : List.of(groupUuid);
    }

    /** A deleted or left group stops being the selected one, so new annotations go to no group. */
    private void deselect(String groupUuid) {
        if (getSelectedGroupUuids().contains(groupUuid)) {
            // Writing a null string removes the key from SharedPreferences, so
            // getSelectedGroupUuids then returns an empty list.
            selectGroup(null);
        }
    }

    public void createGroup(Group group) {
        App.getDatabase().save(group);
        // Saved locally before the server call, so the group exists here whatever the answer; no
        // listener is told.
        send("create", group, null);
    }

    public void updateGroup(Group group) {
        App.getDatabase().save(group);
        send("update", group, null);
    }

    public void deleteGroup(String groupUuid) {
        // Local deletion and deselection happen before the server call, so the group is gone here
        // even if the call fails. Listeners hear onDeleteSuccess only after the server answers.
        App.getDatabase().deleteGroup(groupUuid);
        deselect(groupUuid);
        GroupUuidDto dto = new GroupUuidDto();
        dto.setUuid(groupUuid);
        send("delete", dto, () -> {
            for (GroupOperationListener listener : listeners) {
                listener.onDeleteSuccess(groupUuid);
            }
        });
    }

    /** Sends a group call to the server off the main thread; onSuccess (may be null) runs after it. */
    private void send(String action, Object body, Runnable onSuccess) {
        App.getGroupRepository().send(action, body, answer -> {
            // A null onSuccess means the answer is dropped.
            if (onSuccess != null) {
                onSuccess.run();
            }
        }, error -> {
        });
    }

    /** Stores the annotation's groups; the annotation sync takes them to the server. */
    public void setAnnotationGroups(Annotation annotation, List<String> groupUuids) {
        annotation.setGroupUuids(groupUuids);
        // Goes through AnnotationStore.update, which stamps the time, marks the annotation changed
        // and notifies listeners.
        AnnotationStore.update(annotation);
    }

    /** Leaves a group that another reader shares; its local copy goes once the server agrees. */
    public void unsubscribe(String groupUuid) {
        GroupUuidDto dto = new GroupUuidDto();
        dto.setUuid(groupUuid);
        App.getGroupRepository().send("unsubscribe", dto, answer -> {
            App.getDatabase().deleteGroup(groupUuid);
            deselect(groupUuid);
            for (GroupOperationListener listener : listeners) {
                listener.onUnsubscribeSuccess(groupUuid);
            }
        }, error -> {
            for (GroupOperationListener listener : listeners) {
                listener.onUnsubscribeError(groupUuid, error);
            }
        });
    }

    public void stopSharing(Group group) {
        executor.execute(() -> new ShareGroupRequest(App.getConnectionProvider(), group.getUuid()).execute());
    }
}
