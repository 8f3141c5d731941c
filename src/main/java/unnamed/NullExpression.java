/*
 * Completion for the null value. It evaluates to itself, iterates as empty, and any invoke throws.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The null value: false, 0 and "null".
 */
public final class NullExpression implements Completion {
    @Override
    public Completion evaluate() {
        return this;
    }

    @Override
    public Completion invoke(String message, ExecutionContext context, List<Completion> arguments) {
        throw new IllegalStateException("null has no function " + message);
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
        // Zero, unlike NativeModule's NaN, so null acts as 0 in arithmetic.
        return 0.0;
    }

    @Override
    public String asString() {
        return "null";
    }
}
