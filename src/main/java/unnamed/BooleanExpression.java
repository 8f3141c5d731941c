/*
 * Wraps a Boolean as a Completion that is already a value: evaluating it gives the same instance,
 * it has no elements to iterate and no functions to invoke, and it converts to a number or a
 * string on request.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A boolean value: 1 or 0 as a number, "true" or "false" as a string.
 */
public final class BooleanExpression implements Completion {
    private final Boolean value;

    public BooleanExpression(Boolean value) {
        this.value = value;
    }

    @Override
    public Completion evaluate() {
        return this;
    }

    @Override
    public Completion invoke(String message, ExecutionContext context, List<Completion> arguments) {
        // Every message fails, since a boolean has no functions; the exception text names the
        // value and the message.
        throw new IllegalStateException(value + " has no function " + message);
    }

    @Override
    public Iterator<Completion> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public Boolean asBoolean() {
        return value;
    }

    @Override
    public Double asNumber() {
        return value ? 1.0 : 0.0;
    }

    @Override
    public String asString() {
        return value.toString();
    }
}
