package unnamed;

import android.content.Context;

/**
 * The logged-in reader's session: its sync with the server and the last error it met.
 */
public class ReaderSession {
    private String lastError;
    private boolean inSync;

    /** Forgets the stored reader session of a local login. */
    public static void clear(Context context) {
        // TODO(accounts): clear the stored reader session.
    }

    /** The server's key of the last error; null when there was none. */
    public String getLastError() {
        return lastError;
    }

    public boolean isInSync() {
        return inSync;
    }

    public void startSync() {
        // TODO(accounts): sync the reader's data after login.
    }

    public void requestResync() {
        // TODO(accounts): sync again once the running sync ends.
    }
}
