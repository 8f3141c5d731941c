/*
 * Enum of three constants with no extra state.
 */
package unnamed;

/**
 * Whether a PAK activation asks for a password, and whether it must be given.
 */
public enum PasswordPolicy {
    REQUIRED,
    OPTIONAL,
    DISABLED
}
