/*
 * Final, with a private constructor, so no instance can exist and null is its only value.
 */
package unnamed;

/**
 * Marks a constructor overload apart from the others; only null is ever passed.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
