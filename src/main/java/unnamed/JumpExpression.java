/*
 * A Completion that stands for a jump and carries only its label. Evaluating it yields itself, so
 * the jump passes unchanged to whatever evaluates it. Its value views give fixed results: no
 * elements, false, NaN, and the label as text.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An abrupt completion (continue, break or return), known by its label.
 */
public final class JumpExpression implements Completion {
    private final String label;

    public JumpExpression(String label) {
        this.label = label;
    }

    @Override
    public Completion evaluate() {
        return this;
    }

    @Override
    public Completion invoke(String message, ExecutionContext context, List<Completion> arguments) {
        // A jump has no functions, so any message sent to it fails with an error that names the
        // label and the message.
        throw new IllegalStateException(label + " has no function " + message);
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
        return label;
    }
}
