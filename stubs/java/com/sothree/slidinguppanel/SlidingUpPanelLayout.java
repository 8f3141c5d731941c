// Stand-in for the SlidingUpPanel library's layout (the variant with top-level PanelState and
// PanelSlideListener is not served here). A small working panel: the first child fills the space
// above the collapsed panel; the second child is the panel at the bottom, of which only its first
// child (the drag handle) shows while collapsed. Dragging the handle slides the panel up or down;
// on release it settles expanded or collapsed, whichever is nearer. Only the members the app calls
// exist, plus setPanelState.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SlidingUpPanelLayout extends ViewGroup {
    private final List<PanelSlideListener> listeners = new CopyOnWriteArrayList<>();
    private final int touchSlop;
    private PanelState state = PanelState.COLLAPSED;
    /** 0 collapsed, 1 expanded. */
    private float slideOffset;
    private float downY;
    private float downOffset;
    private boolean dragging;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        listeners.add(listener);
    }

    public PanelState getPanelState() {
        return state;
    }

    public void setPanelState(PanelState newState) {
        // Any state other than EXPANDED, DRAGGING included, lands collapsed at once here; the
        // library refuses DRAGGING and animates to the new state instead of jumping.
        slideOffset = newState == PanelState.EXPANDED ? 1f : 0f;
        requestLayout();
        notifySlide();
        changeState(newState);
    }

    private View getPanel() {
        return getChildAt(1);
    }

    /** The height of the panel that shows while collapsed: its handle. */
    private int getCollapsedHeight() {
        // The collapsed height is the handle's measured height here; the library takes it from the
        // umanoPanelHeight setting, which defaults to 68dp.
        View panel = getPanel();
        if (panel instanceof ViewGroup && ((ViewGroup) panel).getChildCount() > 0) {
            return ((ViewGroup) panel).getChildAt(0).getMeasuredHeight();
        }
        return panel.getMeasuredHeight();
    }

    private int getSlideRange() {
        return Math.max(getPanel().getMeasuredHeight() - getCollapsedHeight(), 1);
    }

    private int getPanelTop() {
        return getMeasuredHeight() - getCollapsedHeight() - Math.round(slideOffset * getSlideRange());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        View panel = getPanel();
        panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(height - getCollapsedHeight(), 0), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0);
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        View panel = getPanel();
        int top = getPanelTop();
        panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
    }

    private boolean isOnHandle(float y) {
        int top = getPanelTop();
        return y >= top && y <= top + getCollapsedHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downY = event.getY();
                downOffset = slideOffset;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isOnHandle(downY) && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downOffset = slideOffset;
                dragging = false;
                return isOnHandle(downY);
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                slideOffset = Math.min(1f, Math.max(0f, downOffset + (downY - event.getY()) / getSlideRange()));
                requestLayout();
                notifySlide();
                changeState(PanelState.DRAGGING);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // On release the panel settles by position alone, at half way; the library
                    // also weighs the fling's speed and its anchor point.
                    setPanelState(slideOffset >= 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED);
                }
                dragging = false;
                return true;
            default:
                return false;
        }
    }

    private void notifySlide() {
        for (PanelSlideListener listener : listeners) {
            listener.onPanelSlide(getPanel(), slideOffset);
        }
    }

    private void changeState(PanelState newState) {
        PanelState previous = state;
        state = newState;
        if (previous != newState) {
            for (PanelSlideListener listener : listeners) {
                listener.onPanelStateChanged(getPanel(), previous, newState);
            }
        }
    }
}
