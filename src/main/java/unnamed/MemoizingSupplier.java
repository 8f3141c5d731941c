package unnamed;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.CheckForNull;

import com.google.common.base.Supplier;

final class MemoizingSupplier<T> implements Serializable, Supplier<T> {
    @CheckForNull
    transient T value;
    /**
     * Transient, so a deserialized copy starts uninitialized and calls the delegate again.
     */
    transient volatile boolean initialized;
    final Supplier<T> delegate;

    MemoizingSupplier(Supplier<T> supplier) {
        Objects.requireNonNull(supplier);
        this.delegate = supplier;
    }

    @Override
    public final T get() {
        // Double-checked locking. initialized is volatile and written after value, so a reader
        // that sees true also sees value.
        if (!this.initialized) {
            synchronized (this) {
                if (!this.initialized) {
                    // If the delegate throws, initialized stays false and the next get() calls it
                    // again. A null result is cached like any other.
                    T t = this.delegate.get();
                    this.value = t;
                    this.initialized = true;
                    return t;
                }
            }
        }
        return this.value;
    }

    @Override
    public final String toString() {
        Object obj;
        StringBuilder sb = new StringBuilder("Suppliers.memoize(");
        // Shows the cached value once computed, otherwise the delegate.
        if (this.initialized) {
            StringBuilder sb2 = new StringBuilder("<supplier that returned ");
            sb2.append(this.value);
            sb2.append(">");
            obj = sb2.toString();
        } else {
            obj = this.delegate;
        }
        sb.append(obj);
        sb.append(")");
        return sb.toString();
    }
}
