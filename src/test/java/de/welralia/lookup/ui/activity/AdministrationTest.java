/*
 * Opens the administration screens from a reader showing owned version 2002. It checks the full
 * administration screen's tabs, the tab it restores when built again from the same intent, and its
 * back button. It also checks the single-list screen that the reader's right drawer opens for
 * annotations or bookmarks. Each screen is built by Robolectric from the intent the reader queued
 * through getNextStartedActivityForResult, so what it shows depends only on that intent and on
 * stored state.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.activity.administration.AdministrationActivity;
import de.welralia.lookup.ui.activity.administration.AdministrationSimpleActivity;
import de.welralia.lookup.ui.fragment.AnnotationsFragment;
import de.welralia.lookup.ui.fragment.BookmarksFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The administration screen that the reader opens: its tabs, the remembered tab and back; and
 * the annotations-only and bookmarks-only lists of the reader's right drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class AdministrationTest extends AppTestCase {

    /**
     * Reads the title from the custom action bar view; it takes any Activity so that both screen
     * classes can use it.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.actionbar_admin_title))
                .getText().toString();
    }

    /**
     * A missing fragment for the id throws, rather than being reported as hidden.
     */
    private static boolean shown(AdministrationActivity admin, int fragmentId) {
        Fragment fragment = admin.getSupportFragmentManager().findFragmentById(fragmentId);
        return fragment.isVisible();
    }

    @Test
    public void tabIsRememberedAndBackCancels() throws Exception {
        ReaderActivity reader = openOwnedReader(2002);
        // The admin button starts the administration screen for a result, and its intent is taken
        // from the reader's shadow.
        reader.getActionBar().getCustomView().findViewById(R.id.actionbar_reader_admin).performClick();
        Intent start = shadowOf(reader).getNextStartedActivityForResult().intent;
        ActivityController<AdministrationActivity> first = Robolectric.buildActivity(AdministrationActivity.class, start).setup();
        // The thumbnails tab shows first, and the back button is labelled with the book's title.
        assertTrue(shown(first.get(), R.id.activity_administration_fragment_thumbnails));
        assertEquals(first.get().getString(R.string.administration_overview), title(first.get()));
        assertEquals("Fire Safety Handbook", ((TextView) first.get().getActionBar().getCustomView()
                .findViewById(R.id.actionbar_admin_back)).getText().toString());

        // Switching to the bookmarks tab swaps both the visible fragment and the title.
        first.get().findViewById(R.id.administration_bookmarks).performClick();
        idle();
        assertEquals(first.get().getString(R.string.administration_bookmarks), title(first.get()));
        assertTrue(shown(first.get(), R.id.activity_administration_fragment_bookmarks));
        assertFalse(shown(first.get(), R.id.activity_administration_fragment_thumbnails));
        // The first screen is destroyed before a second is built from the same intent, so the
        // checked tab can only come from state kept outside the screen.
        first.pause().stop().destroy();

        AdministrationActivity admin = Robolectric.buildActivity(AdministrationActivity.class, start).setup().get();
        idle();
        // The second screen opens on the bookmarks tab chosen before.
        assertEquals(R.id.administration_bookmarks,
                ((RadioGroup) admin.findViewById(R.id.administration_radiogroup)).getCheckedRadioButtonId());
        assertTrue(shown(admin, R.id.activity_administration_fragment_bookmarks));

        // The back button in the action bar finishes the screen with RESULT_CANCELED.
        admin.getActionBar().getCustomView().findViewById(R.id.actionbar_admin_back).performClick();
        assertTrue(admin.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(admin).getResultCode());
    }

    @Test
    public void rightDrawerOpensTheAnnotationsAndTheBookmarksList() throws Exception {
        ReaderActivity reader = openOwnedReader(2002);
        // Parallel arrays: entry i holds the drawer item, the expected title and the expected
        // fragment class.
        int[] items = {R.id.reader_activity_right_drawer_annotations, R.id.reader_activity_right_drawer_bookmarks};
        int[] titles = {R.string.administration_annotations, R.string.administration_bookmarks};
        Class<?>[] fragments = {AnnotationsFragment.class, BookmarksFragment.class};
        for (int i = 0; i < 2; i++) {
            // The drawer is opened again on each pass before its item is tapped.
            reader.getActionBar().getCustomView().findViewById(R.id.actionbar_reader_right_drawer).performClick();
            reader.findViewById(items[i]).performClick();
            Intent start = shadowOf(reader).getNextStartedActivityForResult().intent;
            AdministrationSimpleActivity list = Robolectric.buildActivity(AdministrationSimpleActivity.class, start).setup().get();
            idle();
            assertEquals(list.getString(titles[i]), title(list));
            // The list fragment sits in android.R.id.content.
            assertEquals(fragments[i], list.getSupportFragmentManager().findFragmentById(android.R.id.content).getClass());
            // On the bookmarks pass, the screen holds no annotations fragment.
            if (i == 1) {
                assertNull(list.getAnnotationsFragment());
            }
        }
    }
}
