/*
 * Holds one pending invitation in three fields. invite() fills them from the server's answer and
 * prompts every listener, accept() or decline() clears them, and a listener added while an
 * invitation waits is prompted at once. Server calls go through the group repository's send, and
 * errors from either call reach every listener's onError.
 */
package unnamed;

import com.softproduct.mylbw.api.impl.dto.GroupUuidDto;

import de.welralia.lookup.App;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Invitations to annotation groups: keeps the one that waits for an answer and tells the
 * listeners.
 */
public class AnnotationGroups {
    private final List<AnnotationGroupListener> listeners = new CopyOnWriteArrayList<>();
    private String pendingGroupUuid;
    private String pendingGroupName;
    private String pendingOwnerName;

    /** A listener added while an invitation waits is prompted, unless it shows the prompt already. */
    public void addListener(AnnotationGroupListener listener) {
        listeners.add(listener);
        // Read once into a local, so the check and the prompt use the same value.
        String uuid = pendingGroupUuid;
        if (uuid != null && !listener.isPromptShown()) {
            listener.onPrompt(uuid, pendingGroupName, pendingOwnerName);
        }
    }

    public void removeListener(AnnotationGroupListener listener) {
        listeners.remove(listener);
    }

    public boolean hasPending() {
        return pendingGroupUuid != null;
    }

    public void clearPending() {
        // Only the uuid is cleared; hasPending and addListener look at it alone, so the old name
        // and owner may remain.
        pendingGroupUuid = null;
    }

    /**
     * Asks the server for the name and owner of the group that an invitation link names, keeps it
     * as the pending invitation and prompts the listeners.
     */
    public void invite(String groupUuid) {
        send("invitation", groupUuid, answer -> {
            pendingGroupName = answer.name;
            pendingOwnerName = answer.ownerName;
            // The uuid is set last, so hasPending turns true only after the name and owner are in
            // place.
            pendingGroupUuid = groupUuid;
            for (AnnotationGroupListener listener : listeners) {
                listener.onPrompt(groupUuid, pendingGroupName, pendingOwnerName);
            }
        });
    }

    /** Subscribes to the pending group, then loads the groups so that it is stored. */
    public void accept() {
        // The uuid and name are copied before clearPending, since the success callback needs the
        // name and a new invite could replace the fields meanwhile.
        String groupUuid = pendingGroupUuid;
        String groupName = pendingGroupName;
        clearPending();
        send("subscribe", groupUuid, answer -> {
            // The group list is refreshed so the new group gets stored; listeners are then told
            // using the name copied above.
            App.getGroupRepository().refreshAll();
            for (AnnotationGroupListener listener : listeners) {
                listener.onSuccess(groupName);
            }
        });
    }

    /** Drops the pending invitation. */
    public void decline() {
        clearPending();
    }

    /** Sends a group call off the main thread; the answer goes to onAnswer, an error to the listeners. */
    private void send(String action, String groupUuid, Consumer<GroupRepository.Answer> onAnswer) {
        GroupUuidDto body = new GroupUuidDto();
        body.setUuid(groupUuid);
        App.getGroupRepository().send(action, body, onAnswer, error -> {
            for (AnnotationGroupListener listener : listeners) {
                listener.onError(error.getMessage());
            }
        });
    }
}
