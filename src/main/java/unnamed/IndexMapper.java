/*
 * Combines a Provider of T with an int-to-int mapping method.
 */
package unnamed;

import javax.inject.Provider;

public interface IndexMapper<T> extends Provider<T> {
    int applyAsInt(int i);
}
