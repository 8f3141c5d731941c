/*
 * Holds one shared DirectExecutor constant; the private constructor keeps the class from being
 * instantiated.
 */
package unnamed;

import java.util.concurrent.Executor;

/**
 * Executors for task listeners. DEFAULT runs a listener on the thread that completes the task.
 */
final class CallbackExecutors {

    static final Executor DEFAULT = new DirectExecutor();

    private CallbackExecutors() {
    }
}
