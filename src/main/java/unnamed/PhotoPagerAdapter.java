/*
 * A ViewPager adapter that makes a full-size ImageView per page, loads its URI through
 * ImageLoader, and removes the view on destroy. All pages share one visibility flag, so a tap on
 * any page flips it and reports the new value.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * One page per image URI. Tapping a page shows or hides the controls around the pager, which the
 * callback is told of.
 */
public class PhotoPagerAdapter extends PagerAdapter {

    public interface Callback {
        void onControlsVisibilityChanged(boolean visible);
    }

    private final List<String> uris;
    private final Callback callback;
    /**
     * Starts true, so the first tap reports false.
     */
    private boolean controlsVisible = true;

    public PhotoPagerAdapter(List<String> uris, Callback callback) {
        this.uris = uris;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return uris.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> {
            controlsVisible = !controlsVisible;
            callback.onControlsVisibilityChanged(controlsVisible);
        });
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageLoader.load(uris.get(position), imageView);
        // The view itself is the page key; isViewFromObject compares it by identity.
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
