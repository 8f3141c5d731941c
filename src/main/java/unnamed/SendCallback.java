/*
 * Callback told once a send ends, with null meaning success.
 */
package unnamed;

/**
 * Told when a send has ended; the error is null on success.
 */
interface SendCallback {
    void onSent(Exception error);
}
