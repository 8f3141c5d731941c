/*
 * Static helpers for hiding the soft keyboard and for sizing layouts to the screen, plus a no-op
 * TextWatcher base. hideKeyboard needs a view attached to the window whose keyboard is open,
 * because that view's window token identifies the input to close.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The soft keyboard and the screen's size.
 */
public class KeyboardUtils {

    /** A TextWatcher whose methods do nothing; subclasses override what they need. */
    public static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard whether the user or the code opened it.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Hides the keyboard of the view that has the focus, if any. */
    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            hideKeyboard(activity, focus);
        }
    }

    public static int getScreenWidth(Context context) {
        // Pixels of the current display width, which changes when the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** A screen whose shorter side is at least 600 dp. */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp doesn't change on rotation, so the answer is the same in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
