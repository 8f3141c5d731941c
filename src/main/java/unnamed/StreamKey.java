package unnamed;

/**
 * Identifies a part of a stream, such as one request, that bytes are counted for.
 */
public interface StreamKey {
}
