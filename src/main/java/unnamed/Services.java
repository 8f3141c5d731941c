/*
 * Holds one library update state and one sync state, created with this object and returned as the
 * same instances on every call.
 */
package unnamed;

/**
 * The states of the background work that the screens show: library update and sync.
 */
public class Services {
    private final LibraryUpdateState libraryUpdateState = new LibraryUpdateState();
    private final SyncState syncState = new SyncState();

    public LibraryUpdateState getLibraryUpdateState() {
        return libraryUpdateState;
    }

    public SyncState getSyncState() {
        return syncState;
    }
}
