/*
 * Two plain constants for PAK account availability, with no behaviour.
 */
package unnamed;

/**
 * Whether PAK accounts can be used: always, or only with a logged-in reader.
 */
public enum AccessState {
    AVAILABLE,
    READER_REQUIRED
}
