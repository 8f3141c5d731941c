/*
 * Common contract for evaluated results: evaluate, invoke a named message with a context and
 * arguments, iterate, and convert to boolean, number or string, with shared singleton results
 * alongside.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

/**
 * A completion is the normal or abrupt return from evaluating an expression.
 */
public interface Completion {
    Completion evaluate();
    Completion invoke(String message, ExecutionContext context, List<Completion> arguments);
    Iterator<Completion> iterator();
    Boolean asBoolean();
    Double asNumber();
    String asString();

    /**
     * These constants are single shared instances, so a result such as BREAK can be recognised by
     * reference comparison.
     */
    Completion NULL = new NullExpression();
    Completion VOID = new VoidExpression();
    Completion CONTINUE = new JumpExpression("continue");
    Completion BREAK = new JumpExpression("break");
    Completion RETURN = new JumpExpression("return");
    Completion TRUE = new BooleanExpression(Boolean.TRUE);
    Completion FALSE = new BooleanExpression(Boolean.FALSE);
    Completion EMPTY_STRING = new StringExpression("");
}
