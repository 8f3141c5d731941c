/*
 * Exercises sharing, stopping a share and unsubscribing from annotation groups in the annotations
 * tab of the administration screen, with a reader signed in. signInWith stores groups from JSON
 * through Gson, and openGroupsTab opens the reader for version 2002 and fills admin and fragment.
 * menu then shows a group's popup and runs one item, so the tests call these in that order. Each
 * result is checked in three places: the server object, App's group repository and the list
 * adapter. The share test also registers a SyncCallback to see which thread share answers arrive
 * on.
 */
package de.welralia.lookup.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.google.gson.Gson;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import unnamed.AnnotationsAdapter;
import unnamed.ErrorInfo;
import unnamed.SyncCallback;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A signed-in reader shares a group from the group menu of the annotations tab, stops sharing
 * another, and unsubscribes from a group that someone else shares; the stand-in follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationGroupShareTest extends AppTestCase {
    private static final String EMAIL = "sharer@example.org";
    // Seeded on the stand-in: "Fire drill notes" shared as "drill-team", "Private notes" not shared.
    private static final String DRILL = "7d1c3a52-0b6e-4d8f-9a41-2f5e8c1b9d01";
    private static final String PRIVATE = "7d1c3a52-0b6e-4d8f-9a41-2f5e8c1b9d02";
    /**
     * Stored with isNew and not among the server's seeded groups, so no share query is made for
     * it.
     */
    private static final String FRESH = "7d1c3a52-0b6e-4d8f-9a41-2f5e8c1b9d09";

    /**
     * Held as an Activity and cast to FragmentActivity to reach its fragment manager.
     */
    private Activity admin;
    private AnnotationsFragment fragment;

    /** Signs the reader in and stores the groups given as JSON. */
    private void signInWith(String... groups) throws Exception {
        startLibrary();
        putOwnedDownload(2002);
        signIn(EMAIL, "secret1");
        for (String json : groups) {
            // Gson reads these relaxed strings, with unquoted keys and single quotes, because
            // fromJson parses leniently; the keys map onto Group fields of the same names.
            App.getDatabase().save(new Gson().fromJson(json, Group.class));
        }
    }

    private void openGroupsTab() throws Exception {
        admin = openAnnotationsTab(openReader(2002)).get();
        fragment = (AnnotationsFragment) ((FragmentActivity) admin).getSupportFragmentManager()
                .findFragmentById(R.id.activity_administration_fragment_annotations);
    }

    private void menu(String uuid, int item) {
        // Any attached view can anchor the popup; ShadowPopupMenu keeps the most recent popup so
        // its menu can be driven.
        fragment.showGroupMenu(App.getGroupRepository().findGroup(uuid), admin.findViewById(R.id.ft_annotations_new_group));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Opens the share dialog from the menu and waits until it has the server's answer. */
    private Dialog openShareDialog(String uuid) throws InterruptedException {
        menu(uuid, R.id.menu_annotation_groups_share);
        // The dialog is a child fragment of AnnotationsFragment and is found by its tag.
        Dialog dialog = ((ShareAnnotationGroupDialog) fragment.getChildFragmentManager()
                .findFragmentByTag("ShareAnnotationGroupDialog")).getDialog();
        // The progress overlay hides once the share query has answered, or at once for a new
        // group, as the FRESH check shows.
        waitFor(() -> !dialog.findViewById(R.id.dialog_annotation_share_group_progress_overlay).isShown());
        return dialog;
    }

    private Group adapterGroup(String uuid) {
        RecyclerView list = admin.findViewById(R.id.annotations_list);
        // The adapter is checked apart from the repository, since the list must show the change
        // too.
        return ((AnnotationsAdapter) list.getAdapter()).findGroup(uuid);
    }

    @Test
    public void shareCreatesALinkThatIsCopiedSentAndShownAgain() throws Exception {
        signInWith("{uuid: '" + PRIVATE + "', name: 'Private notes', isMaster: true}",
                "{uuid: '" + FRESH + "', name: 'Fresh notes', isMaster: true, isNew: true}");
        openGroupsTab();
        // The answers come on the main thread, so the dialog, which registers after it asks, gets the first.
        List<Thread> answered = new CopyOnWriteArrayList<>();
        // Added before any dialog opens; the test expects three answers once the failed refresh
        // below has come back.
        App.getGroupRepository().addSyncCallback(new SyncCallback() {
            @Override
            public void onGroupShareLoaded(String groupUuid, String link, String shareName) {
                answered.add(Thread.currentThread());
            }

            @Override
            public void onGroupShareLoadFailed(String groupUuid, ErrorInfo error) {
                answered.add(Thread.currentThread());
            }
        });
        Dialog dialog = openShareDialog(PRIVATE);
        EditText name = dialog.findViewById(R.id.dialog_annotation_share_group_name_input);
        TextView link = dialog.findViewById(R.id.dialog_annotation_share_group_link_view);
        // Before a share exists, the name can be edited and no link is shown.
        assertTrue(name.isEnabled());
        assertFalse(link.isShown());

        // The spaces around the name are trimmed: the server and the repository both get "Fire
        // team".
        name.setText(" Fire team ");
        dialog.findViewById(R.id.dialog_annotation_share_group_create).performClick();
        waitFor(link::isShown);
        assertEquals(server.groupLink(PRIVATE), link.getText().toString());
        assertEquals("Fire team", server.getShareName(PRIVATE));
        assertEquals("Fire team", App.getGroupRepository().findGroup(PRIVATE).getShareName());
        assertTrue(adapterGroup(PRIVATE).isShared());

        dialog.findViewById(R.id.dialog_annotation_share_group_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) admin.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(server.groupLink(PRIVATE), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Share opens a chooser whose inner intent carries the text template filled in with the
        // share name and the link.
        dialog.findViewById(R.id.dialog_annotation_share_group_share).performClick();
        Intent chooser = shadowOf(admin).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(admin.getString(R.string.annotation_group_share_text_template, "Fire team", server.groupLink(PRIVATE)),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Opened again, the dialog loads the existing share: read-only, with its name and link.
        dialog.dismiss();
        idle();
        dialog = openShareDialog(PRIVATE);
        name = dialog.findViewById(R.id.dialog_annotation_share_group_name_input);
        // When a share already exists, the dialog shows its name read-only and hides the create
        // button.
        assertFalse(name.isEnabled());
        assertEquals("Fire team", name.getText().toString());
        assertEquals(server.groupLink(PRIVATE),
                ((TextView) dialog.findViewById(R.id.dialog_annotation_share_group_link_view)).getText().toString());
        assertFalse(dialog.findViewById(R.id.dialog_annotation_share_group_create).isShown());

        // Slip: another group's failed share load closed this dialog with an error.
        App.getGroupRepository().refreshGroup(new Group());
        waitFor(() -> answered.size() == 3);
        // All three answers ran on the main looper's thread.
        assertEquals(Collections.nCopies(3, Looper.getMainLooper().getThread()), answered);
        idle();
        // After idling, the same dialog is still showing and is the dialog on top.
        assertTrue(dialog.isShowing());
        assertEquals(dialog, shownDialog());

        // A new group that the server does not know yet gets no share query: the wait ends on create.
        dialog.dismiss();
        idle();
        dialog = openShareDialog(FRESH);
        assertTrue(dialog.findViewById(R.id.dialog_annotation_share_group_create).isShown());
    }

    @Test
    public void stopSharingUnsharesTheGroup() throws Exception {
        // Stored as master and shared under the name the server also has.
        signInWith("{uuid: '" + DRILL + "', name: 'Fire drill notes', isMaster: true, isShared: true, shareName: 'drill-team'}");
        openGroupsTab();
        menu(DRILL, R.id.menu_annotation_groups_stop_share);
        shownDialog().findViewById(R.id.dialog_alert_positive).performClick();
        String done = admin.getString(R.string.annotation_group_stop_share_success);
        // The server call finishes later, so the test waits for the success toast.
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.isShared(DRILL));
        assertFalse(App.getGroupRepository().findGroup(DRILL).isShared());
        assertFalse(adapterGroup(DRILL).isShared());
    }

    @Test
    public void unsubscribeLeavesAGroupThatAnotherReaderShares() throws Exception {
        // The subscription exists only on the server before sign-in; refreshAll brings DRILL in as
        // a shared group this reader does not own.
        server.addSubscriber(DRILL, EMAIL);
        signInWith();
        App.getGroupRepository().refreshAll();
        waitFor(() -> App.getGroupRepository().findGroup(DRILL) != null);
        assertFalse(App.getGroupRepository().findGroup(DRILL).isMaster());
        assertTrue(App.getGroupRepository().findGroup(DRILL).isShared());
        openGroupsTab();
        // Selecting the group first lets the test check that unsubscribing also removes it from
        // the selection.
        App.getAnnotationService().selectGroup(DRILL);

        menu(DRILL, R.id.menu_annotation_groups_unsubscribe);
        shownDialog().findViewById(R.id.dialog_alert_positive).performClick();
        String done = admin.getString(R.string.annotation_group_unsubscribe_success, "Fire drill notes");
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.getSubscribers(DRILL).contains(EMAIL));
        // After unsubscribing, the group is gone from the repository, the adapter and the selected
        // group ids.
        assertNull(App.getGroupRepository().findGroup(DRILL));
        assertNull(adapterGroup(DRILL));
        assertEquals(List.of(), App.getAnnotationService().getSelectedGroupUuids());
    }
}
