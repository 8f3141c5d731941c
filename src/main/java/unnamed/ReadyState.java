/*
 * Reports separately whether something is ready and whether it was cancelled.
 */
package unnamed;

public interface ReadyState {
    public boolean isReady();
    public boolean isCancelled();
}
