/*
 * Supplier that calls its delegate once and returns the cached result afterwards. Its toString
 * shows the result once it has been computed, or the delegate before that.
 */
package unnamed;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.CheckForNull;

import com.google.common.base.Supplier;

final class MemoizingSupplier<T> implements Serializable, Supplier<T> {
    @CheckForNull
    transient T value;
    /**
     * Both cached fields are transient, so a deserialized copy starts uninitialized and calls the
     * delegate again on its first get.
     */
    transient volatile boolean initialized;
    final Supplier<T> delegate;

    MemoizingSupplier(Supplier<T> supplier) {
        Objects.requireNonNull(supplier);
        this.delegate = supplier;
    }

    @Override
    public final T get() {
        // Double-checked locking: the volatile flag is written after value, so a thread that sees
        // it true also sees the stored value and can skip the lock.
        if (!this.initialized) {
            synchronized (this) {
                if (!this.initialized) {
                    T result = this.delegate.get();
                    this.value = result;
                    this.initialized = true;
                    return result;
                }
            }
        }
        return this.value;
    }

    @Override
    public final String toString() {
        Object shown;
        StringBuilder sb = new StringBuilder("Suppliers.memoize(");
        if (this.initialized) {
            StringBuilder returned = new StringBuilder("<supplier that returned ");
            returned.append(this.value);
            returned.append(">");
            shown = returned.toString();
        } else {
            shown = this.delegate;
        }
        sb.append(shown);
        sb.append(")");
        return sb.toString();
    }
}
