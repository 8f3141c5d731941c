package unnamed;

/**
 * Data that comes with a connection to a remote service.
 */
public interface ConnectionData {
}
