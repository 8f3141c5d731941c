/*
 * Returns a reference unchanged, or throws NullPointerException with the given message when it is
 * null.
 */
package unnamed;

final class Checks {

    private Checks() {
    }

    static <T> T checkNotNull(T reference, String message) {
        if (reference == null) throw new NullPointerException(message);
        return reference;
    }
}
