/*
 * Single-method callback with no arguments and no result.
 */
package unnamed;

/**
 * Told when a pending intent may be handled.
 */
public interface PendingIntentCallback {
    void onReady();
}
