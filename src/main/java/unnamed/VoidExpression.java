/*
 * Represents undefined as a Completion. It evaluates to itself, iterates as empty and rejects
 * every invoke. When converted it gives false, NaN and "undefined", so callers get a value without
 * null checks.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The undefined value: false, NaN and "undefined".
 */
public final class VoidExpression implements Completion {
    @Override
    public Completion evaluate() {
        return this;
    }

    @Override
    public Completion invoke(String message, ExecutionContext context, List<Completion> arguments) {
        // Every call fails. For example, a message "length" throws "undefined has no function
        // length".
        throw new IllegalStateException("undefined has no function " + message);
    }

    @Override
    public Iterator<Completion> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public Boolean asBoolean() {
        return false;
    }

    @Override
    public Double asNumber() {
        return Double.NaN;
    }

    @Override
    public String asString() {
        return "undefined";
    }
}
