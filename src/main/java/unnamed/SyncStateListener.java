/*
 * Callback for state changes; T is the type of the object that changed.
 */
package unnamed;

/**
 * Hears when a state changes; it may be told on any thread.
 */
public interface SyncStateListener<T> {
    void onSyncStateChanged(T state);
}
