package unnamed;

import java.util.concurrent.Executor;

/**
 * Executor that runs each task in the thread that invokes {@link #execute execute}.
 */
final class DirectExecutor implements Executor {
    /**
     * Runs synchronously, so anything the task throws reaches the caller of execute.
     */
    @Override
    public final void execute(Runnable command) {
        command.run();
    }
}
