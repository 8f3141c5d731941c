/*
 * Base for values written in Java inside the expression evaluator. A module is itself a Completion
 * that evaluates to itself. invoke looks up the message in the functions map and runs that entry's
 * call, so each function is a NativeModule too. As a value it is true, not a number, and prints as
 * its name.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A function or module written in Java. invoke calls the named function of this module.
 */
public abstract class NativeModule implements Completion {
    protected final String name;
    /**
     * Subclasses fill this map; a message with no entry makes invoke throw.
     */
    protected final Map<String, NativeModule> functions = new HashMap<>();

    protected NativeModule(String name) {
        this.name = name;
    }

    public abstract Completion call(ExecutionContext context, List<Completion> arguments);

    @Override
    public Completion evaluate() {
        return this;
    }

    @Override
    public Completion invoke(String message, ExecutionContext context, List<Completion> arguments) {
        NativeModule function = functions.get(message);
        if (function == null) {
            throw new IllegalArgumentException(name + " has no function " + message);
        }
        return function.call(context, arguments);
    }

    @Override
    public Iterator<Completion> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public Boolean asBoolean() {
        return true;
    }

    @Override
    public Double asNumber() {
        // NaN, so any arithmetic on a module gives no real number.
        return Double.NaN;
    }

    @Override
    public String asString() {
        return name;
    }
}
