/*
 * The two values are declared in this order, so NONE has ordinal 0 and OAUTH ordinal 1.
 */
package unnamed;

/**
 * How the server session is authorised: NONE, or through OAuth, whose session is reset at logout.
 */
public enum AuthType {
    NONE,
    OAUTH
}
