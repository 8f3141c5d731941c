/*
 * Subclasses the platform text view without changing its behaviour, giving the three standard
 * constructors so layouts can inflate it under this package's name.
 */
package de.welralia.lookup.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's text view, used in layouts under this name.
 */
public class TextView extends android.widget.TextView {

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
