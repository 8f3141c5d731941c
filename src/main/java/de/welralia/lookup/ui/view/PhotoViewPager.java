/*
 * A ViewPager with the constructors for code and for layout inflation, adding no behaviour of its
 * own.
 */
package de.welralia.lookup.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The gallery's pager of photo pages.
 */
public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
