package unnamed;

import androidx.lifecycle.Observer;

/**
 * Observes a state held in LiveData.
 */
public interface StateObserver<T> extends Observer<T> {
}
