package unnamed;

/**
 * A feature that the developer settings can switch on and off.
 */
public enum Feature {
    /** Reader accounts bound to PAKs. */
    READER_PAKS
}
