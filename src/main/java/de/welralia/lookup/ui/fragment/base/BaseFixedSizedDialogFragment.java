/*
 * Sizes the dialog's window in onStart to fixed shares of the screen: 0.8 of its width and 0.7 of
 * its height, unless a subclass overrides the ratio methods.
 */
package de.welralia.lookup.ui.fragment.base;

import android.util.DisplayMetrics;
import android.view.Window;

/**
 * A dialog that takes a fixed part of the screen, whatever its content.
 */
public abstract class BaseFixedSizedDialogFragment extends BaseDialogFragment {

    /** The dialog's width as a part of the screen's width, e.g. 0.6. */
    protected float getWidthRatio() {
        return 0.8f;
    }

    /** The dialog's height as a part of the screen's height. */
    protected float getHeightRatio() {
        return 0.7f;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // E.g. a 1080×1920 screen gives 864×1344 px; the cast drops any fraction.
            window.setLayout((int) (metrics.widthPixels * getWidthRatio()), (int) (metrics.heightPixels * getHeightRatio()));
        }
    }
}
