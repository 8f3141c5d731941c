/*
 * A constant string value in the expression model. It evaluates to itself, has no children and no
 * callable functions, and converts to a boolean, a number or a string.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A string value: true when not empty; as a number, empty is 0 and unparsable is NaN.
 */
public final class StringExpression implements Completion {
    private final String value;

    public StringExpression(String value) {
        this.value = value;
    }

    @Override
    public Completion evaluate() {
        return this;
    }

    @Override
    public Completion invoke(String message, ExecutionContext context, List<Completion> arguments) {
        throw new IllegalStateException("string has no function " + message);
    }

    @Override
    public Iterator<Completion> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public Boolean asBoolean() {
        // Any non-empty value is true, even " " or "0".
        return !value.isEmpty();
    }

    @Override
    public Double asNumber() {
        // Whitespace-only counts as 0 here, even though asBoolean calls it true.
        if (value.trim().isEmpty()) {
            return 0.0;
        }
        try {
            // Double.valueOf trims surrounding spaces and accepts forms such as "1e3", which gives
            // 1000.0; anything it cannot parse gives NaN.
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    @Override
    public String asString() {
        return value;
    }
}
