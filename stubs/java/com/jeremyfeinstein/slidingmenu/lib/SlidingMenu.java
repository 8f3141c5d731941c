// Stand-in for the SlidingMenu library, which is not served here: a panel laid over the activity's
// content, with a menu on one side (and, in LEFT_RIGHT mode, a secondary menu on the right) that
// show and hide without animation. A tap beside an open menu closes it. Only the members the app
// calls exist.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    private final FrameLayout menuFrame;
    private final FrameLayout secondaryMenuFrame;
    private int mode = LEFT;
    private OnOpenedListener onOpenedListener;

    public SlidingMenu(Activity activity) {
        this((Context) activity);
    }

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        secondaryMenuFrame = new FrameLayout(context);
        menuFrame.setClickable(true);
        secondaryMenuFrame.setClickable(true);
        addView(menuFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));
        addView(secondaryMenuFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        // While open, this panel lays a dim layer over the content; the library instead slides the
        // content aside to reveal the menu behind it.
        setBackgroundColor(0x66000000);
        setOnClickListener(v -> showContent());
        setVisibility(GONE);
    }

    /** LEFT or RIGHT puts the menu on that side; LEFT_RIGHT adds a secondary menu on the right. */
    public void setMode(int mode) {
        this.mode = mode;
        ((LayoutParams) menuFrame.getLayoutParams()).gravity = mode == RIGHT ? Gravity.END : Gravity.START;
        menuFrame.requestLayout();
    }

    /** No effect: this panel opens by calls, never by swiping. */
    public void setSlidingEnabled(boolean enabled) {
    }

    /** No effect: this panel opens by calls, never by swiping. */
    public void setTouchModeAbove(int touchMode) {
    }

    public void setBehindWidthRes(int resId) {
        int width = getResources().getDimensionPixelSize(resId);
        menuFrame.getLayoutParams().width = width;
        secondaryMenuFrame.getLayoutParams().width = width;
        requestLayout();
    }

    /** Lays the panel over the activity's content; both slide styles behave the same here. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutId, menuFrame, false));
    }

    public void setMenu(View view) {
        menuFrame.removeAllViews();
        menuFrame.addView(view);
    }

    public void setSecondaryMenu(int layoutId) {
        setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutId, secondaryMenuFrame, false));
    }

    public void setSecondaryMenu(View view) {
        secondaryMenuFrame.removeAllViews();
        secondaryMenuFrame.addView(view);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        onOpenedListener = listener;
    }

    /** True while either menu is shown. */
    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    public boolean isSecondaryMenuShowing() {
        return isMenuShowing() && secondaryMenuFrame.getVisibility() == VISIBLE;
    }

    public void showMenu() {
        open(menuFrame, secondaryMenuFrame);
    }

    public void showSecondaryMenu() {
        if (mode == LEFT_RIGHT) {
            open(secondaryMenuFrame, menuFrame);
        }
    }

    public void showContent() {
        setVisibility(GONE);
    }

    private void open(View shown, View hidden) {
        hidden.setVisibility(GONE);
        shown.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        bringToFront();
        if (onOpenedListener != null) {
            onOpenedListener.onOpened();
        }
    }
}
