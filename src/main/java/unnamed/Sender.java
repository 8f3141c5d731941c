/*
 * Sends transport events whose payload has type T.
 */
package unnamed;

/**
 * Sends events of one payload type.
 */
interface Sender<T> {
    void send(TransportEvent<T> event);
}
