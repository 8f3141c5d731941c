/*
 * Reports active, paused, ready and cancelled states as separate boolean queries.
 */
package unnamed;

public interface StatusFlags {
    public boolean isActive();
    public boolean isPaused();
    public boolean isReady();
    public boolean isCancelled();
}
