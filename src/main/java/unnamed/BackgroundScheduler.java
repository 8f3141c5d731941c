/*
 * Returns RxJava's shared io scheduler, whose thread pool grows as needed, so blocking calls do
 * not tie up the computation threads.
 */
package unnamed;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The scheduler for blocking work such as store and server queries.
 */
public final class BackgroundScheduler {
    private BackgroundScheduler() {
    }

    public static Scheduler get() {
        return Schedulers.io();
    }
}
