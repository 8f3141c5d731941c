/*
 * A plain enum of three values, with no fields or behaviour.
 */
package unnamed;

/**
 * The device's network connection; NONE when it is offline.
 */
public enum ConnectionType {
    NONE,
    WIFI,
    MOBILE
}
