package unnamed;

/**
 * The configuration that flags belong to.
 */
final class ConfigContext {
}
