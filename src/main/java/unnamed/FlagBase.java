/*
 * Base of configuration flags: it keeps the context, name and default for subclasses, which turn a
 * stored value into the flag's type through parseValue.
 */
package unnamed;

/**
 * A named configuration flag with a default; subclasses parse the stored value.
 */
abstract class FlagBase {
    final ConfigContext context;
    final Object defaultValue;
    private final String name;

    FlagBase(ConfigContext context, String name, Object defaultValue, boolean ignored, Object unused) {
        this.context = context;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    String getName() {
        return name;
    }

    /** Returns the value, or null when it cannot be read as one. */
    abstract Object parseValue(Object value);
}
