/*
 * Maps the services' single sync state onto two values: ANNOTATIONS_SYNCING only while that state
 * is syncing annotations, and IDLE for every other value.
 */
package unnamed;

import de.welralia.lookup.App;

/**
 * The annotation sync as the task list reports it; it reads the one sync state of the services.
 */
public class AnnotationSyncTask {

    public enum State {
        IDLE,
        ANNOTATIONS_SYNCING
    }

    public State getState() {
        return App.getServices().getSyncState().getState() == SyncState.State.ANNOTATIONS_SYNCING
                ? State.ANNOTATIONS_SYNCING
                : State.IDLE;
    }
}
