/*
 * Abstract hook in which subclasses decide how the two throwables are linked.
 */
package unnamed;

/**
 * How one throwable is recorded as suppressed by another.
 */
public abstract class ThrowableStrategy {
    public abstract void suppress(Throwable cause, Throwable exception);
}
