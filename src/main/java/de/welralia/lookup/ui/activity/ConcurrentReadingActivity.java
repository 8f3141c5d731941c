/*
 * Base for screens that take part in concurrent reading, where a version is opened through
 * ConcurrentReadingManager. The manager can count down, report an error or end the session. The
 * activity registers the manager as a lifecycle observer in onCreate and receives its callbacks
 * only between onStart and onStop. Every touch is reported as user activity, and the
 * reading-active LiveData refreshes the base class's progress overlay. Subclasses decide through
 * shouldReleaseOnPause whether finishing the screen stops reading.
 */
package de.welralia.lookup.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.data.concurrentpaks.ConcurrentReadingManager;
import de.welralia.lookup.ui.activity.base.BaseActivity;
import de.welralia.lookup.ui.fragment.concuurentreading.CountdownDialogFragment;
import de.welralia.lookup.ui.fragment.concuurentreading.TerminatingDialogFragment;

import java.util.Objects;

import unnamed.ErrorInfo;
import unnamed.ErrorMessages;
import unnamed.ReadingProgressStatus;

public abstract class ConcurrentReadingActivity extends BaseActivity {

    /**
     * Added in onStart and removed in onStop, so dialogs are only shown through a started
     * activity's fragment manager.
     */
    private final ConcurrentReadingManager.Listener readingListener = new ConcurrentReadingManager.Listener() {
        @Override
        public void onCountdown(long secondsLeft) {
            CountdownDialogFragment.showCountdown(secondsLeft, R.string.concurrent_reading_countdown_dialog_message, getSupportFragmentManager());
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            final String title;
            final String message;
            // The messages "offline" and "no.concurrent.slot" become localized information dialogs
            // that end the session; any other message is shown as is in ErrorDialogFragment.
            if ("offline".equals(errorInfo.getMessage())) {
                title = getString(R.string.dialog_title_information);
                message = getString(R.string.concurrent_reading_no_connection_dialog_message);
            } else if ("no.concurrent.slot".equals(errorInfo.getMessage())) {
                title = getString(R.string.dialog_title_information);
                message = getString(R.string.concurrent_reading_no_slots_available_dialog_message);
            } else {
                ErrorDialogFragment.showErrorDialog(errorInfo.getMessage(), getSupportFragmentManager());
                return;
            }
            TerminatingDialogFragment.showDialog(title, message, ConcurrentReadingActivity.this.getSupportFragmentManager());
        }

        @Override
        public void onReadingEnded() {
            // Stops reading before returning to the library; NEW_TASK with CLEAR_TOP reuses an
            // existing LibraryActivity and finishes the activities above it.
            App.getConcurrentReadingManager().stopReading();
            Intent libraryIntent = new Intent(ConcurrentReadingActivity.this, LibraryActivity.class);
            libraryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(libraryIntent);
        }
    };

    /**
     * Throws when the reading-active LiveData has no value yet, because of the requireNonNull
     * below.
     */
    public static boolean isConcurrentReadingActive(ConcurrentReadingManager readingManager) {
        return getReadingState(readingManager);
    }

    protected abstract boolean shouldReleaseOnPause();
    protected void openVersion(Version version) {
        ConcurrentReadingManager readingManager = App.getConcurrentReadingManager();
        // The outcome arrives later through the listener and the reading-active LiveData, not as a
        // return value.
        readingManager.startReading(version);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The user is still available.
        App.getConcurrentReadingManager().onUserActivity();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager sees this activity's lifecycle events from creation on.
        getLifecycle().addObserver(App.getConcurrentReadingManager());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only when finishing, so a temporary pause such as another activity on top keeps the
        // session.
        if (isFinishing() && shouldReleaseOnPause()) {
            App.getConcurrentReadingManager().stopReading();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ConcurrentReadingManager readingManager = App.getConcurrentReadingManager();
        // Bound to this activity as lifecycle owner, so the observer is removed automatically when
        // it is destroyed.
        readingManager.getReadingActive().observe(this, this::onReadingStateChanged);
        // The base class gets a progress source that wraps the manager in a ReadingProgressStatus.
        setProgressSource(() -> createProgressStatus(readingManager));
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.getConcurrentReadingManager().addListener(readingListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.getConcurrentReadingManager().removeListener(readingListener);
    }

    /**
     * The new value is ignored; the overlay reads the state again through the progress source.
     */
    private void onReadingStateChanged(Boolean reading) {
        refreshProgressOverlay();
    }

    private static boolean getReadingState(ConcurrentReadingManager readingManager) {
        // Unboxes the LiveData value after requireNonNull, so a null value throws instead of
        // causing a silent default.
        final Boolean safeValue = Objects.requireNonNull(readingManager.getReadingActive().getValue());
        return (boolean) safeValue;
    }

    private static BaseActivity.ProgressSource.ProgressStatus createProgressStatus(ConcurrentReadingManager readingManager) {
        return new ReadingProgressStatus(readingManager);
    }

    public static class ErrorDialogFragment extends DialogFragment {
        public static void showErrorDialog(String errorText, FragmentManager fragmentManager) {
            Bundle args = new Bundle();
            // The text travels in the arguments, so it survives recreation of the dialog fragment.
            args.putString("ARG_ERROR_TEXT", errorText);
            ErrorDialogFragment fragment = new ErrorDialogFragment();
            fragment.setArguments(args);
            fragment.show(fragmentManager, "ErrorDialogFragment");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String errorText = requireArguments().getString("ARG_ERROR_TEXT");
            return ErrorMessages.showErrorMessage(requireContext(), errorText, -1)
                    .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Called when the dialog is cancelled, such as by the back key, and tells the manager
            // the error was dismissed.
            App.getConcurrentReadingManager().onErrorCancelled();
        }
    }
}
