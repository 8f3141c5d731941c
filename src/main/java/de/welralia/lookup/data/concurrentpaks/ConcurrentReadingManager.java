package de.welralia.lookup.data.concurrentpaks;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.softproduct.mylbw.model.Version;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ErrorInfo;

/**
 * Holds the concurrent-reading slot of the version being read: the server grants a limited number
 * of readers at once. Idle readers get a countdown before the slot is given back. Observes the
 * reading screens' lifecycle.
 */
public class ConcurrentReadingManager implements LifecycleObserver {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final MutableLiveData<Boolean> readingActive = new MutableLiveData<>(false);

    public void startReading(Version version) {
        // TODO(concurrent reading): request a slot for the version and keep it alive.
    }

    public void stopReading() {
        // TODO(concurrent reading): give the slot back to the server.
    }

    /** A touch on a reading screen: the idle countdown starts again. */
    public void onUserActivity() {
        // TODO(concurrent reading): restart the idle countdown.
    }

    /** The user closed an error dialog. */
    public void onErrorCancelled() {
        // TODO(concurrent reading): end reading after an error.
    }

    /** True while a slot is held. */
    public LiveData<Boolean> getReadingActive() {
        return readingActive;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        void onCountdown(long secondsLeft);

        void onError(ErrorInfo errorInfo);

        void onReadingEnded();
    }
}
