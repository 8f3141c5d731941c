/*
 * Forwards scheduling and error hooks to RxJava's global RxJavaPlugins, so installed hooks wrap
 * scheduled tasks and receive reported errors.
 */
package unnamed;

import io.reactivex.plugins.RxJavaPlugins;

/**
 * The scheduler hooks, handed on to RxJava's global plugins.
 */
final class RxPlugins {
    private RxPlugins() {
    }

    static Runnable onSchedule(Runnable runnable) {
        return RxJavaPlugins.onSchedule(runnable);
    }

    static void onError(Throwable error) {
        RxJavaPlugins.onError(error);
    }
}
