/*
 * getFuture makes a settable future, hands the resolver a Completer that wraps it, and returns the
 * future at once; the resolver's work later completes it through set or setException.
 */
package unnamed;

/**
 * Turns callback-style work into a future: the resolver gets a completer and starts the work; the
 * work completes the future through the completer, from any thread.
 */
public final class FutureAdapter {

    public interface Resolver<T> {
        /** Starts the work; the returned object only describes it (for debugging). */
        Object attachCompleter(Completer<T> completer) throws Exception;
    }

    public static final class Completer<T> {
        private final SettableFuture<T> future;

        /**
         * Private, so only getFuture makes completers.
         */
        private Completer(SettableFuture<T> future) {
            this.future = future;
        }

        public boolean set(T value) {
            return future.set(value);
        }

        public boolean setException(Throwable throwable) {
            return future.setException(throwable);
        }
    }

    public static <T> FutureSource<T> getFuture(Resolver<T> resolver) {
        SettableFuture<T> future = SettableFuture.create();
        try {
            resolver.attachCompleter(new Completer<>(future));
        } catch (Exception e) {
            // A resolver that throws while starting fails the future with that exception instead
            // of throwing to the caller.
            future.setException(e);
        }
        return future;
    }

    private FutureAdapter() {
    }
}
