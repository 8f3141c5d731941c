/*
 * Drives the annotation group workflow end to end through real clicks. It opens the reader on an
 * owned download, switches the annotations tab to tree mode, then creates, renames and deletes one
 * group through its dialog and its header menu. After each step it checks the local group
 * repository and the saved selection in preferences. It also polls the fake server with waitFor
 * until the server copy matches. The dialog and menu helpers need tree mode, because only that
 * mode shows group headers with a more button.
 */
package de.welralia.lookup.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

/**
 * The annotations tab creates a group with a description (an empty name is refused) and selects it,
 * then renames (keeping the description) and deletes it through the more button of its header in
 * the tree; the store, the server and the open list follow.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationGroupsTest extends AppTestCase {

    /**
     * The same dialog type serves both create and rename. It is found by tag in the annotations
     * fragment's child manager, and a fragment manager finds a fragment only after its transaction
     * has run, hence idle() first; otherwise the cast would see null.
     */
    private static Dialog groupDialog(AnnotationsFragment fragment) {
        idle();
        return ((CreateEditAnnotationGroupDialog) fragment.getChildFragmentManager()
                .findFragmentByTag("CreateEditAnnotationGroupDialog")).getDialog();
    }

    /**
     * The list is laid out first so the RecyclerView has rows for findText to search. The more
     * button is reached through the parent of the header's name view, not from the name view
     * itself.
     */
    private static void openGroupMenu(Activity admin, String name) {
        layout(admin.findViewById(R.id.annotations_list));
        ((View) findText(admin.findViewById(R.id.annotations_list), name).getParent())
                .findViewById(R.id.item_annotation_group_header_more).performClick();
    }

    @Test
    public void groupIsCreatedRenamedAndDeleted() throws Exception {
        startLibrary();
        putOwnedDownload(2002);
        Activity admin = openAnnotationsTab(openReader(2002)).get();
        AnnotationsFragment fragment = (AnnotationsFragment) ((FragmentActivity) admin).getSupportFragmentManager()
                .findFragmentById(R.id.activity_administration_fragment_annotations);
        // The count taken before creating lets the later assertions hold whatever groups the setup
        // already stored.
        int before = App.getGroupRepository().getGroups().size();
        admin.findViewById(R.id.ft_annotations_mode_tree).performClick();

        admin.findViewById(R.id.ft_annotations_new_group).performClick();
        Dialog dialog = groupDialog(fragment);
        EditText name = dialog.findViewById(R.id.dialog_annotation_group_name_input);
        // A name of only spaces must be refused: an error alert appears, and after it is dismissed
        // the group count is unchanged.
        name.setText("  ");
        dialog.findViewById(R.id.dialog_annotation_group_description_apply).performClick();
        idle();
        assertEquals(admin.getString(R.string.annotation_group_create_dialog_error_empty),
                ((TextView) shownDialog().findViewById(R.id.dialog_alert_message)).getText().toString());
        shownDialog().findViewById(R.id.dialog_alert_positive).performClick();
        assertEquals(before, App.getGroupRepository().getGroups().size());

        // The dialog stays open after the error, so its inputs are reused. " Exits " is saved
        // trimmed as "Exits", which the name filter below depends on.
        name.setText(" Exits ");
        ((EditText) dialog.findViewById(R.id.dialog_annotation_group_description_input)).setText("Way out");
        dialog.findViewById(R.id.dialog_annotation_group_description_apply).performClick();
        idle();
        List<Group> groups = App.getGroupRepository().getGroups();
        assertEquals(before + 1, groups.size());
        Group group = groups.stream().filter(g -> "Exits".equals(g.getName())).findFirst().get();
        // A newly created group becomes the selected one, stored under the
        // "selected_annotation_group" preference.
        assertEquals(group.getUuid(), App.getSettings().getPreferences().getString("selected_annotation_group", null));
        assertEquals("Way out", group.getDescription());
        waitFor(() -> server.getGroup(group.getUuid()) != null);

        openGroupMenu(admin, "Exits");
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_annotation_groups_rename, 0);
        // Rename reopens the dialog prefilled with the description, and the description must
        // survive a change of name only.
        dialog = groupDialog(fragment);
        assertEquals("Way out", ((EditText) dialog.findViewById(R.id.dialog_annotation_group_description_input))
                .getText().toString());
        ((EditText) dialog.findViewById(R.id.dialog_annotation_group_name_input)).setText("Escape routes");
        dialog.findViewById(R.id.dialog_annotation_group_description_apply).performClick();
        idle();
        assertEquals("Escape routes", App.getGroupRepository().findGroup(group.getUuid()).getName());
        assertEquals("Way out", App.getGroupRepository().findGroup(group.getUuid()).getDescription());
        // The local rename is checked first; the server copy is polled until its name follows.
        waitFor(() -> "Escape routes".equals(server.getGroup(group.getUuid()).name));

        openGroupMenu(admin, "Escape routes");
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_annotation_groups_delete, 0);
        idle();
        shownDialog().findViewById(R.id.dialog_alert_positive).performClick();
        idle();
        // Deletion only happens after the alert is confirmed; the group then disappears from the
        // repository and from the selection.
        assertNull(App.getGroupRepository().findGroup(group.getUuid()));
        // New annotations go to no group now.
        assertEquals(List.of(), App.getAnnotationService().getSelectedGroupUuids());
        waitFor(() -> server.getGroup(group.getUuid()) == null);
        View list = admin.findViewById(R.id.annotations_list);
        // The list is laid out again inside the poll so a later refresh of the adapter is seen; a
        // stale layout would still show the old header.
        waitFor(() -> {
            layout(list);
            return findText(list, "Escape routes") == null;
        });
    }
}
