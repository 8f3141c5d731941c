/*
 * Requests, holds and gives back a server reading slot for one version at a time, and ends idle
 * reading with a countdown. startReading queues an "acquire" call on a single background thread.
 * The answer is posted back to the main thread, where onSlotGranted or onSlotRefused first checks
 * that the request is still the current one, and readingActive then records whether a slot is
 * held. A held slot arms an idle timer that onUserActivity restarts; when the timer fires,
 * listeners get the remaining seconds every step, and at zero reading stops and they hear that it
 * ended. Public methods must run on the main thread, since they call setValue on LiveData and
 * share unsynchronised fields with posted callbacks.
 */
package de.welralia.lookup.data.concurrentpaks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ErrorInfo;
import unnamed.RequestBuilder;

/**
 * Holds the concurrent-reading slot of the version being read: the server grants a limited number
 * of readers at once. Idle readers get a countdown before the slot is given back. Observes the
 * reading screens' lifecycle.
 * <p>
 * Only a version that the device can read neither as its owner nor as a trial needs a slot: owned
 * and trial versions read from their download, also offline. Server calls run on a background
 * thread; listeners are called on the main thread.
 */
public class ConcurrentReadingManager implements DefaultLifecycleObserver {
    /** Without a touch for this long, the countdown starts. */
    private static final long IDLE_MILLIS = 10 * 60 * 1000L;
    /**
     * Seconds of the countdown: with 10-second steps listeners hear 60, 50, 40, 30, 20 and 10, and
     * reading ends 10 seconds after the last report, so 60 seconds after the countdown began and
     * eleven minutes after the last touch.
     */
    private static final long COUNTDOWN_SECONDS = 60;
    private static final long COUNTDOWN_STEP_SECONDS = 10;

    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback while the
     * loops here iterate.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final MutableLiveData<Boolean> readingActive = new MutableLiveData<>(false);
    /**
     * One thread sends acquire and release calls one after the other in the order they were
     * queued, so a release queued by stopReading goes out before a later acquire.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "concurrent-reading");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Carries server answers back to the main thread and runs the countdown there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The version whose slot is asked for or held, or -1. */
    private long versionId = -1;
    /** A slot was asked for and the server has not answered yet. */
    private boolean slotRequested;
    /**
     * The figure the next countdown report shows; onUserActivity sets it to COUNTDOWN_SECONDS and
     * each step lowers it by COUNTDOWN_STEP_SECONDS.
     */
    private long secondsLeft;

    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            // The last report was 10 seconds ago: the slot goes back and listeners hear that
            // reading ended.
            if (secondsLeft <= 0) {
                stopReading();
                for (Listener listener : listeners) {
                    listener.onReadingEnded();
                }
                return;
            }
            for (Listener listener : listeners) {
                listener.onCountdown(secondsLeft);
            }
            secondsLeft -= COUNTDOWN_STEP_SECONDS;
            // Reposts itself; only removeCallbacks(countdown) in stopReading and onUserActivity
            // stops the chain before zero.
            mainHandler.postDelayed(this, COUNTDOWN_STEP_SECONDS * 1000L);
        }
    };

    /**
     * Asks for a slot for the version unless one is already held or pending for it; owned and
     * trial versions need none and leave readingActive false.
     */
    public void startReading(Version version) {
        // The same version again (a recreated screen) keeps its slot or its pending request.
        if (version.getVersionId() == versionId && (slotRequested || isSlotHeld())) {
            return;
        }
        // Gives back a slot held for the previous version and clears a pending request, so that
        // request's late answer is dropped in onSlotGranted or onSlotRefused.
        stopReading();
        if (version.isOwner() || version.isTrialReading()) {
            return;
        }
        versionId = version.getVersionId();
        if (!App.isOnline()) {
            versionId = -1;
            // Posted, so that a screen registering its listener in onStart gets it.
            mainHandler.post(() -> notifyError(new ErrorInfo("offline")));
            return;
        }
        slotRequested = true;
        // Redraws the waiting overlay.
        readingActive.setValue(false);
        // The id this request is for; the answer handlers compare it with whatever versionId holds
        // when the answer arrives.
        long requested = versionId;
        executor.execute(() -> {
            try {
                send("acquire", requested);
                mainHandler.post(() -> onSlotGranted(requested));
            } catch (ErrorInfo e) {
                mainHandler.post(() -> onSlotRefused(requested, e));
            }
        });
    }

    /**
     * Only a held slot is released here; a pending request is not stopped, and its grant, if it
     * comes, is released in onSlotGranted because slotRequested is false by then.
     */
    public void stopReading() {
        mainHandler.removeCallbacks(countdown);
        if (isSlotHeld()) {
            long released = versionId;
            executor.execute(() -> release(released));
        }
        versionId = -1;
        slotRequested = false;
        readingActive.setValue(false);
    }

    /** A touch on a reading screen: the idle countdown starts again. */
    public void onUserActivity() {
        // Removing first keeps a single countdown pending; a touch during a running countdown
        // cancels it, and the ten-minute idle wait begins again.
        if (isSlotHeld()) {
            mainHandler.removeCallbacks(countdown);
            secondsLeft = COUNTDOWN_SECONDS;
            mainHandler.postDelayed(countdown, IDLE_MILLIS);
        }
    }

    /** The user closed an error dialog. */
    public void onErrorCancelled() {
        // Ends reading the same way the countdown's end does.
        stopReading();
        for (Listener listener : listeners) {
            listener.onReadingEnded();
        }
    }

    /** A reading screen in front again counts as activity. */
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        onUserActivity();
    }

    /** True while a slot is held. */
    public LiveData<Boolean> getReadingActive() {
        return readingActive;
    }

    /** True while a slot is asked for and not yet granted or refused. */
    public boolean isSlotRequested() {
        return slotRequested;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * readingActive is the only record of a held slot; it turns true only in onSlotGranted.
     */
    private boolean isSlotHeld() {
        return Boolean.TRUE.equals(readingActive.getValue());
    }

    private void onSlotGranted(long granted) {
        if (!slotRequested || granted != versionId) {
            // Reading ended while the request was pending: the slot goes back at once.
            executor.execute(() -> release(granted));
            return;
        }
        // From here on the slot counts as held, and the idle timer starts.
        slotRequested = false;
        readingActive.setValue(true);
        onUserActivity();
    }

    private void onSlotRefused(long refused, ErrorInfo errorInfo) {
        // A stale refusal is dropped; nothing was granted, so there is nothing to give back.
        if (!slotRequested || refused != versionId) {
            return;
        }
        versionId = -1;
        slotRequested = false;
        readingActive.setValue(false);
        notifyError(errorInfo);
    }

    private void notifyError(ErrorInfo errorInfo) {
        for (Listener listener : listeners) {
            listener.onError(errorInfo);
        }
    }

    /**
     * Runs on the executor.
     */
    private static void release(long versionId) {
        try {
            send("release", versionId);
        } catch (ErrorInfo e) {
            // A failed release is not repeated.
        }
    }

    /**
     * Sends a body holding the version id, with the given action, to reading/slot; a failed call
     * arrives as ErrorInfo.
     */
    private static void send(String action, long versionId) throws ErrorInfo {
        JsonObject body = new JsonObject();
        body.addProperty("versionId", versionId);
        RequestBuilder.send("reading/slot", action, body);
    }

    /**
     * Every call comes on the main thread, either from posted handlers and the countdown or from
     * the public methods called there.
     */
    public interface Listener {
        void onCountdown(long secondsLeft);

        void onError(ErrorInfo errorInfo);

        void onReadingEnded();
    }
}
