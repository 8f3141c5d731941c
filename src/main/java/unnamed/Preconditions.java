/*
 * Static null checks. The two differ only in their message: one is for a general value, the other
 * for a method parameter.
 */
package unnamed;

/**
 * Null checks that throw a NullPointerException naming the missing value.
 */
public final class Preconditions {
    /**
     * No instances; only the static methods are used.
     */
    private Preconditions() {
    }

    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }

    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
