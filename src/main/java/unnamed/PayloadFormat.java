package unnamed;

/**
 * The wire format of a sent payload.
 */
interface PayloadFormat {
}
