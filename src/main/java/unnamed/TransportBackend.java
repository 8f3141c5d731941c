/*
 * Asynchronous sending contract in which each request's outcome goes to its callback.
 */
package unnamed;

/**
 * Sends requests and reports each outcome to its callback.
 */
interface TransportBackend {
    void send(OutgoingRequest request, SendCallback callback);
}
