/*
 * Enum with two constants and no extra state or behaviour.
 */
package unnamed;

/**
 * How readers log in: with the app's own email form (NONE) or only through RABRS.
 */
public enum LoginSystem {
    NONE,
    RABRS
}
