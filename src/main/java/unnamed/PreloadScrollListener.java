/*
 * Forwards every scroll-state change and scroll offset, unchanged, to the one wrapped listener
 * that the constructor stores. It keeps no other state and adds no behaviour of its own.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The library list's scroll listener: passes the scroll events on to the wrapped listener. Cover
 * loads are not paused while the list scrolls or flings (the loader caches each cover), so the
 * loader and the pause flags are not needed here.
 */
public class PreloadScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Receives every call, so it must not be null: both overrides call it without a check.
     */
    private final RecyclerView.OnScrollListener listener;

    public PreloadScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling,
                                 RecyclerView.OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        listener.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        listener.onScrolled(recyclerView, dx, dy);
    }
}
