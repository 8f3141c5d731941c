package unnamed;

/**
 * The task that TaskAwaiter's forResult and forException complete before returning it.
 */
final class CompletableTask<T> extends ResultTaskImpl<T> {
}
