/*
 * Covers the annotations tab in tree mode, using real reader and administration activities. Groups
 * are saved straight into the database, annotations are added through the store, and the tab is
 * opened from the intent the reader's admin button started. The tests check the rendered rows, and
 * that the mode and type filter survive recreation and a fresh start. They check that opening an
 * annotation returns a result that turns the reader's pager, and that pages outside a trial show a
 * not-available row and alert. They also check that picking groups replaces the annotation's group
 * list and flags it changed. The tall h800dp screen lets every checked row be laid out at once.
 */
package de.welralia.lookup.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.AnnotationPlace;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.activity.administration.AdministrationActivity;
import de.welralia.lookup.ui.view.Spinner;
import unnamed.AnnotationStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotations tab as a tree of groups (a new mark goes to the selected one), its filter, opening
 * an annotation, and picking its groups.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class AnnotationsTreeTest extends AppTestCase {
    /**
     * Captured once, so later calls rebuild administration from the same intent and receiveResult
     * can match it against that intent.
     */
    private Intent adminStart;

    /**
     * Saves the group with master set straight into the database; the tests then use its uuid.
     */
    private static Group group(String name) {
        Group group = new Group();
        group.setName(name);
        group.setMaster(true);
        App.getDatabase().save(group);
        return group;
    }

    /** A mark on page 1 ("Fire Safety"), or one with a note on page 3 ("Escape routes"). */
    private static Annotation add(boolean withNote, List<String> groups) {
        // Page index 0 without a note, 2 with one. The note content has only its type, Text, set.
        int page = withNote ? 2 : 0;
        Annotation annotation = new Annotation(2002, Annotation.AnnotationType.Mark, page, page);
        annotation.setGroupUuids(groups);
        AnnotationContent note = new AnnotationContent();
        note.setType(AnnotationContent.ContentType.Text);
        return AnnotationStore.add(annotation, new AnnotationPlace(page, page, withNote ? "Escape routes" : "Fire Safety"),
                withNote ? note : null).getAnnotation();
    }

    @Before
    public void download() throws Exception {
        startLibrary();
        putOwnedDownload(2002);
    }

    /** The annotations tab of administration, opened from the reader. */
    private ActivityController<AdministrationActivity> annotations() throws Exception {
        // The reader is opened only on the first call, so results always go to the same reader.
        // Every call builds a new AdministrationActivity and clicks its annotations button.
        if (adminStart == null) {
            openReader(2002).getActionBar().getCustomView().findViewById(R.id.actionbar_reader_admin).performClick();
            adminStart = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
        }
        ActivityController<AdministrationActivity> admin = Robolectric.buildActivity(AdministrationActivity.class, adminStart).setup();
        admin.get().findViewById(R.id.administration_annotations).performClick();
        idle();
        return admin;
    }

    /** The shown rows: "# name" for a group header, else the text and the shown group label. */
    private static List<String> rows(Activity admin) {
        // The list is laid out first so its children exist. A row that has the header name view
        // counts as a group header; otherwise the sublabel is appended only while shown, for
        // example "Escape routes / Exits".
        RecyclerView list = admin.findViewById(R.id.annotations_list);
        layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.item_annotation_group_header_name);
            TextView label = row.findViewById(R.id.item_annotation_group_sublabel);
            rows.add(header != null ? "# " + header.getText() : ((TextView) row.findViewById(R.id.item_annotation_text))
                    .getText() + (label.isShown() ? " / " + label.getText() : ""));
        }
        return rows;
    }

    @Test
    public void treeShowsGroupsAndModeFilterAndExpandedGroupsAreKept() throws Exception {
        Group exits = group("Exits");
        // One ungrouped mark and one noted mark in Exits. Exits starts collapsed, so only its
        // header and the ungrouped mark show.
        add(false, List.of());
        add(true, List.of(exits.getUuid()));
        ActivityController<AdministrationActivity> admin = annotations();
        admin.get().findViewById(R.id.ft_annotations_mode_tree).performClick();
        assertEquals(List.of("# Exits", "Fire Safety"), rows(admin.get()));
        ((View) findText(admin.get().findViewById(R.id.annotations_list), "Exits").getParent()).performClick();
        assertEquals(List.of("# Exits", "Escape routes / Exits", "Fire Safety"), rows(admin.get()));
        assertEquals(exits.getUuid(), App.getSettings().getPreferences().getString("selected_annotation_group", null));
        // Selecting words on page index 2 and picking spinner entry 1 in the mark menu creates a
        // mark. It goes to the selected group, shows as "Handbook / Exits", and is listed first in
        // that group.
        reader.get().getCurrentFragment().selectWords(2, 2);
        idle();
        ((Spinner) reader.get().getReaderCallbacks().getActionMode().getMenu().findItem(R.id.menu_mark).getActionView())
                .setSelection(1, false);
        idle();
        assertEquals(List.of("# Exits", "Handbook / Exits", "Escape routes / Exits", "Fire Safety"), rows(admin.get()));

        // The Notes filter keeps only the annotation with a note, drops the ungrouped mark, and is
        // reported on the draggable label.
        admin.get().findViewById(R.id.fragment_annotations_rbutton_text).performClick();
        assertEquals(List.of("# Exits", "Escape routes / Exits"), rows(admin.get()));
        assertEquals("Show: Notes", ((TextView) admin.get().findViewById(R.id.annotations_draggable)).getText().toString());
        // Recreating the activity must keep the mode, the filter and the expanded group.
        admin.recreate();
        idle();
        assertEquals(List.of("# Exits", "Escape routes / Exits"), rows(admin.get()));
        admin.pause().stop().destroy();

        // A new administration activity from the same intent still has tree mode and Notes
        // checked, but Exits is collapsed again. Switching to list mode drops the headers and
        // shows the group as a label instead.
        Activity fresh = annotations().get();
        assertTrue(((CompoundButton) fresh.findViewById(R.id.ft_annotations_mode_tree)).isChecked());
        assertTrue(((CompoundButton) fresh.findViewById(R.id.fragment_annotations_rbutton_text)).isChecked());
        assertEquals(List.of("# Exits"), rows(fresh));
        fresh.findViewById(R.id.ft_annotations_mode_list).performClick();
        assertEquals(List.of("Escape routes / Exits"), rows(fresh));
    }

    @Test
    public void openedAnnotationTurnsTheReaderToItsPageUnlessThePageIsNotAvailable() throws Exception {
        add(true, List.of());
        ActivityController<AdministrationActivity> admin = annotations();
        ((RecyclerView) admin.get().findViewById(R.id.annotations_list)).getChildAt(0).performClick();
        assertTrue(admin.get().isFinishing());
        admin.pause().stop().destroy();
        shadowOf(reader.get()).receiveResult(adminStart, shadowOf(admin.get()).getResultCode(),
                shadowOf(admin.get()).getResultIntent());
        idle();
        assertEquals(2, ((ViewPager2) reader.get().findViewById(R.id.activity_reader_pager)).getCurrentItem());

        // Makes 2002 a non-owned one-page trial, so the annotation on page index 2 falls outside
        // it. The loop runs with and without a shop. Each time, the row shows the not-available
        // text, clicking it keeps administration open, and the buy message appears only when
        // isShop is true.
        store("{versionId: 2002, isOwner: false, isTrialReading: true, trialPageCount: 1}",
                "is_owner", "is_trial_reading", "trial_page_count");
        for (boolean shop : new boolean[] {true, false}) {
            store("{versionId: 2002, isShop: " + shop + "}", "is_shop");
            Activity trial = annotations().get();
            assertEquals(List.of(trial.getString(R.string.annotation_text_page_not_available)), rows(trial));
            ((RecyclerView) trial.findViewById(R.id.annotations_list)).getChildAt(0).performClick();
            idle();
            assertFalse(trial.isFinishing());
            assertEquals(trial.getString(shop ? R.string.page_not_available_buy : R.string.page_not_available),
                    ((TextView) shownDialog().findViewById(R.id.dialog_alert_message)).getText().toString());
            shownDialog().dismiss();
        }
    }

    @Test
    public void pickedGroupsAreStoredOnTheAnnotationForTheSync() throws Exception {
        // The changed flag is cleared and only is_changed is saved, so the later assertTrue proves
        // that picking groups sets it.
        Group exits = group("Exits");
        Group stairs = group("Stairs");
        Annotation annotation = add(false, List.of(exits.getUuid()));
        annotation.setChanged(false);
        App.getDatabase().saveFields(annotation, "is_changed");
        Activity admin = annotations().get();
        assertEquals(List.of("Fire Safety / Exits"), rows(admin));

        ((RecyclerView) admin.findViewById(R.id.annotations_list)).getChildAt(0)
                .findViewById(R.id.item_annotation_group_button).performClick();
        idle();
        Dialog picker = ((DialogFragment) ((AdministrationActivity) admin).getSupportFragmentManager()
                .findFragmentById(R.id.activity_administration_fragment_annotations).getChildFragmentManager()
                .findFragmentByTag("AnnotationGroupPickerFragment")).getDialog();
        RecyclerView groups = picker.findViewById(R.id.fragment_dialog_annotation_groups_list);
        layout(groups);
        CheckBox exitsBox = (CheckBox) findText(groups, "Exits");
        assertTrue(exitsBox.isChecked());
        // Unchecking Exits, checking Stairs and confirming must replace the group list with Stairs
        // alone, not append to it.
        exitsBox.performClick();
        findText(groups, "Stairs").performClick();
        picker.findViewById(R.id.fragment_dialog_annotation_groups_yes).performClick();
        idle();

        // Read back from the database to check what was saved, not the annotation object held by
        // the test.
        Annotation stored = App.getDatabase().query(Annotation.class, "uuid = ?", annotation.getUuid()).get(0);
        assertEquals(List.of(stairs.getUuid()), stored.getGroupUuids());
        assertTrue(stored.isChanged());
        assertEquals(List.of("Fire Safety / Stairs"), rows(admin));
    }
}
