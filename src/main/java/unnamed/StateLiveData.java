package unnamed;

import androidx.lifecycle.MutableLiveData;

/**
 * A screen state that a view model holds and its screen observes.
 */
public class StateLiveData<T> extends MutableLiveData<T> {
}
