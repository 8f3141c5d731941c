package unnamed;

/**
 * Where a sent event goes.
 */
interface Destination {
}
