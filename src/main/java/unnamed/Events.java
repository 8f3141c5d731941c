/*
 * Keeps group listeners and calls each of them with a group's uuid when a call succeeded or
 * failed.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the group listeners what server calls on groups did.
 */
public class Events {
    /**
     * Copy-on-write, so listeners can be added or removed from another thread, or during a
     * notification, without disturbing the loop.
     */
    private final List<GroupOperationListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(GroupOperationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GroupOperationListener listener) {
        listeners.remove(listener);
    }

    public void notifyGroupChanged(String uuid) {
        for (GroupOperationListener listener : listeners) {
            listener.onStopShareSuccess(uuid);
        }
    }

    public void notifyError(String uuid, ErrorInfo errorInfo) {
        for (GroupOperationListener listener : listeners) {
            listener.onStopShareError(uuid, errorInfo);
        }
    }
}
