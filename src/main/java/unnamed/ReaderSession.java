/*
 * Tracks whether the reader's annotation sync is running and the server error key of its last
 * failed round. startSync runs synchronously on the caller's thread, and a requestResync call made
 * meanwhile makes it run another round.
 */
package unnamed;

import android.content.Context;

import de.welralia.lookup.App;

/**
 * The logged-in reader's session: its sync with the server and the last error it met.
 */
public class ReaderSession {
    private String lastError;
    private boolean inSync;
    private boolean resync;

    /** Forgets the stored reader session of a local login. */
    public static void clear(Context context) {
        App.getReaderSession().lastError = null;
    }

    /** The server's key of the last error; null when there was none. */
    public String getLastError() {
        return lastError;
    }

    public boolean isInSync() {
        return inSync;
    }

    /** Syncs the reader's annotations, again as long as a resync was asked for meanwhile. */
    public void startSync() {
        inSync = true;
        try {
            do {
                // Cleared at the start of each round, so any number of requests during one round
                // cause exactly one more round.
                resync = false;
                App.getAccounts().syncAnnotations();
                lastError = null;
            } while (resync);
        } catch (ErrorInfo e) {
            // An error ends the loop, and its key stays until a later round succeeds or clear is
            // called.
            lastError = e.getMessage();
        } finally {
            inSync = false;
        }
    }

    public void requestResync() {
        resync = true;
    }
}
