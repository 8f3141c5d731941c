// Stand-in for the SlidingUpPanel library's panel state (the variant with top-level types is not
// served here). Only the states the stand-in uses exist.
package com.sothree.slidinguppanel;

public enum PanelState {
    EXPANDED,
    COLLAPSED,
    DRAGGING
}
