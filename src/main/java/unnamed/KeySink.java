/*
 * Having a single abstract method, it can be implemented by a lambda or method reference that
 * receives the StreamKey.
 */
package unnamed;

/**
 * Takes the key that the next writes belong to.
 */
public interface KeySink {
    void setCurrentKey(StreamKey key);
}
