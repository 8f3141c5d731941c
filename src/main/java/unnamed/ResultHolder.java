package unnamed;

/**
 * A result handed to a CallbackHost.
 */
public interface ResultHolder {
}
