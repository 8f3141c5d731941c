/*
 * Caps a Stack by dropping its bottom entry when it is full, and makes pop return null instead of
 * throwing.
 */
package unnamed;

import java.util.Stack;

/**
 * A stack that keeps at most maxSize entries, dropping the oldest; pop on an empty stack gives null.
 */
public class BoundedStack<T> extends Stack<T> {
    private final int maxSize;

    public BoundedStack(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public T push(T item) {
        if (size() >= maxSize) {
            // Index 0 is the bottom: a full stack of 3 holding a, b, c holds b, c, d after
            // push(d).
            remove(0);
        }
        return super.push(item);
    }

    @Override
    public synchronized T pop() {
        return isEmpty() ? null : super.pop();
    }
}
