package unnamed;

/**
 * An event to be sent, with a payload of type T.
 */
interface TransportEvent<T> {
}
