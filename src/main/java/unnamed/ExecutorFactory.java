/*
 * Wraps a new single-thread executor in SerialExecutor; each call makes a new one.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

abstract class ExecutorFactory {

    static Executor createExecutor() {
        return new SerialExecutor(Executors.newSingleThreadExecutor());
    }
}
