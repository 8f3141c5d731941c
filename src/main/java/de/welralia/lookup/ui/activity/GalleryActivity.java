/*
 * Shows a list of image URI strings in a swipeable pager, with a TabLayout bound to the pager as a
 * dot indicator. start puts the URIs and the start index in the intent, and onCreate reads them
 * back to build a PhotoPagerAdapter. The adapter reports whether its controls are visible through
 * a callback, which shows or hides the indicator.
 */
package de.welralia.lookup.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.feuertrutz.brandschutzatlas.R;
import com.google.android.material.tabs.TabLayout;

import de.welralia.lookup.ui.view.PhotoViewPager;

import java.util.ArrayList;
import java.util.List;

import unnamed.PhotoPagerAdapter;

/**
 * Shows a gallery of images. A page indicator informs about the current position.
 */
public class GalleryActivity extends FragmentActivity {

    private static void updateIndicatorVisibility(TabLayout pageIndicator, List<String> items, boolean controlsVisible) {
        // Hidden when the controls are hidden or there is at most one image; with 3 images and
        // controls shown it is VISIBLE, and with 1 image it is always GONE.
        pageIndicator.setVisibility(!controlsVisible || items.size() <= 1 ? View.GONE : View.VISIBLE);
    }

    public static void start(Context context, List<String> imageUris, int startPageIndex) {
        Intent intent = new Intent(context, GalleryActivity.class);
        // Copied into an ArrayList so the extra can be read back with getStringArrayListExtra.
        intent.putExtra("EXTRA_ITEMS", new ArrayList<>(imageUris));
        intent.putExtra("EXTRA_INDEX", startPageIndex);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        List<String> items = getIntent().getStringArrayListExtra("EXTRA_ITEMS");
        int startPageIndex = getIntent().getIntExtra("EXTRA_INDEX", 0);
        ViewPager pager = (PhotoViewPager)findViewById(R.id.activity_gallery_viewpager);
        TabLayout pageIndicator = (TabLayout)findViewById(R.id.activity_gallery_dot_indicator);
        pageIndicator.setupWithViewPager(pager);
        pager.setAdapter(new PhotoPagerAdapter(items, controlsVisible -> {
            updateIndicatorVisibility(pageIndicator, items, controlsVisible);
        }));
        // Called after the adapter is set, since the pager has no pages to select before that.
        pager.setCurrentItem(startPageIndex);
        // The first visibility assumes the controls are shown; later changes come through the
        // adapter callback.
        pageIndicator.setVisibility(items.size() <= 1 ? View.GONE : View.VISIBLE);
    }

}
