package unnamed;

/**
 * The state a script call runs in; passed along to each function called.
 */
public final class ExecutionContext {
}
