/*
 * Declares a single check for whether something is currently available.
 */
package unnamed;

public interface Availability {
    boolean isAvailable();
}
