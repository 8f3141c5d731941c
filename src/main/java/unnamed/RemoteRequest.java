package unnamed;

/**
 * A request to a remote service, with a result of type T.
 */
public interface RemoteRequest<T> {
}
