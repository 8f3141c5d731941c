/*
 * Future completed by hand: create makes an empty instance, and set, setException or setFuture
 * pass straight to AbstractFuture to complete it with a value, an error or another source.
 */
package unnamed;

public final class SettableFuture<V> extends AbstractFuture<V> {
    private SettableFuture() {
    }

    public static <V> SettableFuture<V> create() {
        return new SettableFuture<>();
    }

    @Override
    public boolean set(V value) {
        return super.set(value);
    }

    @Override
    public boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }

    @Override
    public boolean setFuture(FutureSource<? extends V> futureSource) {
        return super.setFuture(futureSource);
    }
}
