/*
 * Lets subclasses make this future follow another FutureSource through Guava's setFuture, which
 * returns false if already completed.
 */
package unnamed;

/**
 * Guava's AbstractFuture as a FutureSource, which can also follow another FutureSource.
 */
public abstract class AbstractFuture<V> extends com.google.common.util.concurrent.AbstractFuture<V>
        implements FutureSource<V> {

    protected boolean setFuture(FutureSource<? extends V> future) {
        return super.setFuture(future);
    }
}
