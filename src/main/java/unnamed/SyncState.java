/*
 * Holds the current sync state and tells listeners synchronously, on the thread that sets it.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the background sync is doing now; listeners hear every change.
 */
public class SyncState {

    public enum State {
        IDLE,
        ANNOTATIONS_SYNCING
    }

    private final List<SyncStateListener<SyncState>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so getState sees a state set on another thread.
     */
    private volatile State state = State.IDLE;

    public State getState() {
        return state;
    }

    /**
     * Listeners are told on every call, even when the state is unchanged. Iterating over a
     * snapshot lets a listener remove itself while being told.
     */
    public void setState(State state) {
        this.state = state;
        for (SyncStateListener<SyncState> listener : listeners) {
            listener.onSyncStateChanged(this);
        }
    }

    public void addListener(SyncStateListener<SyncState> listener) {
        listeners.add(listener);
    }

    public void removeListener(SyncStateListener<SyncState> listener) {
        listeners.remove(listener);
    }
}
