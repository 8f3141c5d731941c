/*
 * Wraps a runnable submitted to an executor so it can be disposed as part of a
 * CompositeDisposable. The future arrives through setFuture after submission. Whichever of
 * setFuture and dispose comes first, a disposed task ends with its future cancelled. Both a
 * finished run and dispose remove the task from its parent.
 */
package unnamed;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * A worker's task: runs once unless disposed, and leaves the worker's task set when it ends or is
 * disposed. Disposing cancels the future without interrupting a running task.
 */
final class ScheduledCallable implements Callable<Object>, Disposable {
    private final Runnable runnable;
    private final CompositeDisposable parent;
    private volatile Future<?> future;
    private volatile boolean disposed;

    ScheduledCallable(Runnable runnable, CompositeDisposable parent) {
        this.runnable = runnable;
        this.parent = parent;
    }

    @Override
    public Object call() {
        if (!disposed) {
            try {
                runnable.run();
            } finally {
                // Set even when the runnable throws, so a later dispose does nothing.
                disposed = true;
                parent.delete(this);
            }
        }
        return null;
    }

    void setFuture(Future<?> future) {
        this.future = future;
        if (disposed) {
            // dispose may have run before the future existed, and cancelling here covers that
            // case; false leaves a running task uninterrupted.
            future.cancel(false);
        }
    }

    @Override
    public void dispose() {
        if (!disposed) {
            disposed = true;
            Future<?> f = future;
            if (f != null) {
                f.cancel(false);
            }
            parent.delete(this);
        }
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
