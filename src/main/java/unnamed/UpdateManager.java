/*
 * Holds a forced flag, volatile so another thread sees the latest value.
 */
package unnamed;

/**
 * Remembers that the user asked for the next library update (pull to refresh), rather than a
 * routine one.
 */
public class UpdateManager {
    private volatile boolean forced;

    public void setForced(boolean forced) {
        this.forced = forced;
    }
}
