/*
 * Extends the platform spinner to track whether its dropdown popup is open and to tell one
 * optional listener when that changes. A click sets the opened flag and reports the opening before
 * the popup is shown. A return of window focus, or an explicit close(), reports the closing
 * through onClosed, which clears the flag. Because both close paths check the flag first, each
 * opening yields at most one closing callback.
 */
package de.welralia.lookup.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A Spinner that tells a listener when its popup opens and closes, and can close it.
 */
public class Spinner extends android.widget.Spinner {

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    private OnSpinnerEventsListener listener;
    private boolean opened;

    public Spinner(Context context) {
        super(context);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Spinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSpinnerEventsListener(OnSpinnerEventsListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    /** Closes the popup if it is open. */
    public void close() {
        if (opened) {
            // Spinner dismisses its popup when it is detached; there is no other public way.
            onDetachedFromWindow();
            // onClosed clears opened before any focus comes back, so onWindowFocusChanged then
            // finds opened false and does not report the close a second time.
            onClosed();
        }
    }

    @Override
    public boolean performClick() {
        opened = true;
        if (listener != null) {
            listener.onSpinnerOpened();
        }
        return super.performClick();
    }

    /** The popup takes the window focus while open, so getting it back means the popup closed. */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (opened && hasWindowFocus) {
            onClosed();
        }
    }

    private void onClosed() {
        opened = false;
        if (listener != null) {
            listener.onSpinnerClosed();
        }
    }
}
