/*
 * Checks the invitation dialog that LibraryActivity shows when it is started with a group link
 * built by the server object. openLink builds the activity into AppTestCase's controller, waits
 * for the subscribe dialog and checks that its text names the sharer and the group. Yes, after
 * sign-in, must give the join toast, a subscriber on the server, no pending invitation and the
 * group in the repository. No must close the dialog, clear the pending invitation and leave the
 * group with no subscribers.
 */
package de.welralia.lookup.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.activity.LibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/** A shared group's link opened in the app invites to the group; Yes subscribes, No declines. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationGroupInvitationTest extends AppTestCase {
    /**
     * The same id builds the link and is used to query the subscribers.
     */
    private static final String GROUP = "7d1c3a52-0b6e-4d8f-9a41-2f5e8c1b9d01";

    /** Starts the library with the group's link and waits for the invitation. */
    private void openLink() throws InterruptedException {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.groupLink(GROUP)));
        controller = Robolectric.buildActivity(LibraryActivity.class, link).setup();
        // The wait ends only when the dialog has the subscribe message view, so another dialog
        // does not end it.
        waitFor(() -> shownDialog() != null && shownDialog().findViewById(R.id.dialog_annotation_group_subscribe_message) != null);
        TextView message = shownDialog().findViewById(R.id.dialog_annotation_group_subscribe_message);
        assertEquals("drill-team invites you to the group Fire drill notes.", message.getText().toString());
    }

    @Test
    public void yesSubscribesWithTheSuccessMessage() throws Exception {
        openLink();
        // The reader signs in while the invitation is open, and Yes then subscribes this reader,
        // the one the subscriber set must contain.
        signIn("reader@example.org", "secret1");
        shownDialog().findViewById(R.id.dialog_annotation_group_subscribe_yes).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You have joined the annotation group Fire drill notes.", ShadowToast.getTextOfLatestToast());
        assertEquals(Set.of("reader@example.org"), server.getSubscribers(GROUP));
        assertFalse(App.getAnnotationGroups().hasPending());
        // The group reaches the repository after the toast, so it is waited for separately.
        waitFor(() -> App.getGroupRepository().findGroup(GROUP) != null);
    }

    @Test
    public void noDeclines() throws Exception {
        openLink();
        // The invitation counts as pending while its dialog is up.
        assertTrue(App.getAnnotationGroups().hasPending());
        shownDialog().findViewById(R.id.dialog_annotation_group_subscribe_cancel).performClick();
        idle();
        assertNull(shownDialog());
        assertFalse(App.getAnnotationGroups().hasPending());
        assertTrue(server.getSubscribers(GROUP).isEmpty());
    }
}
