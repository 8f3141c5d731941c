/*
 * Names four access levels as plain constants, with no fields or behaviour of their own.
 */
package unnamed;

/**
 * Who may read the library and the news: everyone (OPEN), or only with an activated PAK for
 * reading or for any access; RESTRICTED hides the news.
 */
public enum AccessMode {
    OPEN,
    PAK_REQUIRED_FOR_READ,
    PAK_REQUIRED_FOR_ACCESS,
    RESTRICTED
}
