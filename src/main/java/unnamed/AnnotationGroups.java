package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Invitations to annotation groups: keeps the one that waits for an answer and tells the
 * listeners.
 */
public class AnnotationGroups {
    private final List<AnnotationGroupListener> listeners = new CopyOnWriteArrayList<>();
    // TODO(annotations): set from an invitation link (IntentHandler), then prompt the listeners
    private String pendingGroupUuid;

    public void addListener(AnnotationGroupListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AnnotationGroupListener listener) {
        listeners.remove(listener);
    }

    public boolean hasPending() {
        return pendingGroupUuid != null;
    }

    public void clearPending() {
        pendingGroupUuid = null;
    }

    /** Subscribes to the pending group. */
    public void accept() {
        // TODO(annotations): subscribe on the server, then onSuccess(group name) or onError
    }

    /** Drops the pending invitation. */
    public void decline() {
        clearPending();
    }
}
