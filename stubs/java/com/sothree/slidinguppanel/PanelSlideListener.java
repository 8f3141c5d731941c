// Stand-in for the SlidingUpPanel library's slide listener (the variant with top-level types is not
// served here).
package com.sothree.slidinguppanel;

import android.view.View;

public interface PanelSlideListener {

    /** slideOffset runs from 0 (collapsed) to 1 (expanded). */
    void onPanelSlide(View panel, float slideOffset);

    void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
}
