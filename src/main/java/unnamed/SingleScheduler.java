/*
 * RxJava scheduler that runs all work on one scheduled executor, built from a thread factory when
 * the scheduler is created. Workers share that executor and record their tasks in a
 * CompositeDisposable, so disposing a worker disposes what it scheduled. scheduleDirect submits
 * tasks without any worker. Both paths first pass each Runnable through RxPlugins.onSchedule, and
 * both report a rejected submission to RxPlugins.onError instead of throwing.
 */
package unnamed;

import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.schedulers.RxThreadFactory;
import io.reactivex.internal.schedulers.ScheduledDirectTask;
import io.reactivex.internal.schedulers.SchedulerPoolFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleScheduler extends Scheduler {
    static final RxThreadFactory SINGLE_THREAD_FACTORY;
    static final ScheduledExecutorService SHUTDOWN_POOL = Executors.newScheduledThreadPool(0);
    final AtomicReference<ScheduledExecutorService> executor;
    final ThreadFactory threadFactory;

    static final class SingleWorker extends Scheduler.Worker {
        volatile boolean disposed;
        final ScheduledExecutorService executor;
        final CompositeDisposable tasks;

        SingleWorker(ScheduledExecutorService executorService) {
            this.executor = executorService;
            this.tasks = new CompositeDisposable();
        }

        @Override
        public void dispose() {
            if (!this.disposed) {
                this.disposed = true;
                this.tasks.dispose();
            }
        }

        @Override
        public boolean isDisposed() {
            return this.disposed;
        }

        @Override
        public Disposable schedule(Runnable runnable, long delay, TimeUnit unit) {
            if (this.disposed) {
                return EmptyDisposable.INSTANCE;
            }
            Runnable decoratedRun = RxPlugins.onSchedule(runnable);
            ScheduledCallable scheduledCallable = new ScheduledCallable(decoratedRun, this.tasks);
            // The task joins the composite before it is submitted, so disposing the worker also
            // disposes this task while it waits in the executor.
            this.tasks.add(scheduledCallable);
            try {
                // A delay of zero or less submits the task at once; a positive delay schedules it
                // after that time in the given unit.
                scheduledCallable.setFuture(delay <= 0 ? this.executor.submit(scheduledCallable) : this.executor.schedule(scheduledCallable, delay, unit));
                return scheduledCallable;
            } catch (RejectedExecutionException e) {
                // A rejected task disposes the whole worker, so every later schedule call on it
                // returns EmptyDisposable.
                dispose();
                RxPlugins.onError(e);
                return EmptyDisposable.INSTANCE;
            }
        }
    }

    public SingleScheduler() {
        this(SINGLE_THREAD_FACTORY);
    }

    static {
        SHUTDOWN_POOL.shutdown();
        // The priority comes from the system property rx2.single-priority, defaults to normal and
        // is clamped to Thread.MIN_PRIORITY..MAX_PRIORITY, so 15 becomes 10 and 0 becomes 1.
        SINGLE_THREAD_FACTORY = new RxThreadFactory("RxSingleScheduler", Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, Integer.getInteger("rx2.single-priority", Thread.NORM_PRIORITY))), true);
    }

    static ScheduledExecutorService createExecutor(ThreadFactory threadFactory) {
        return SchedulerPoolFactory.create(threadFactory);
    }

    public SingleScheduler(ThreadFactory threadFactory) {
        this.executor = new AtomicReference<>();
        this.threadFactory = threadFactory;
        // The executor is built once here; createWorker and scheduleDirect both read this same
        // instance.
        this.executor.lazySet(createExecutor(threadFactory));
    }

    @Override
    public Scheduler.Worker createWorker() {
        return new SingleWorker(this.executor.get());
    }

    @Override
    public Disposable scheduleDirect(Runnable runnable, long delay, TimeUnit unit) {
        ScheduledDirectTask task = new ScheduledDirectTask(RxPlugins.onSchedule(runnable));
        try {
            task.setFuture(delay <= 0 ? this.executor.get().submit(task) : this.executor.get().schedule(task, delay, unit));
            return task;
        } catch (RejectedExecutionException e) {
            RxPlugins.onError(e);
            return EmptyDisposable.INSTANCE;
        }
    }
}
