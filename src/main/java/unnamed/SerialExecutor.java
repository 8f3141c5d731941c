/*
 * Queues tasks and hands them to the wrapped executor strictly one after another.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Hands the tasks to the wrapped executor one at a time, in the order they were given.
 */
class SerialExecutor implements Executor {

    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private final Executor executor;
    /**
     * The task now handed to the wrapped executor; null means nothing is running, so the next
     * execute must start the chain.
     */
    private Runnable active;

    SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable command) {
        // The wrapper schedules the next task in finally, so a task that throws does not stall the
        // queue.
        tasks.add(() -> {
            try {
                command.run();
            } finally {
                scheduleNext();
            }
        });
        if (active == null) scheduleNext();
    }

    private synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) executor.execute(active);
    }
}
