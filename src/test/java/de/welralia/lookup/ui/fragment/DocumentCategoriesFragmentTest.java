/*
 * Exercises user categories through the dialog opened from a document's info screen and through
 * the library's category filter. The info activity is built from the intent the library's info
 * button started, then the dialog's add, edit and delete controls are clicked. The database is
 * checked after each step. Refused names show an alert whose message is read and dismissed before
 * the test continues. The last test restores the library with a saved filter and checks that the
 * grid follows once that category is deleted.
 */
package de.welralia.lookup.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Category;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.activity.DocumentInfoActivity;
import de.welralia.lookup.ui.activity.LibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories dialog, opened from a document's info: it creates, renames and deletes categories
 * and checks them on the document, all kept in the store; the library's filter narrows the list to
 * the documents of its categories.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentCategoriesFragmentTest extends AppTestCase {
    /**
     * CODE is the second library title and CODE_ID its document id; the assertions rely on the two
     * belonging together.
     */
    private static final String CODE = TITLES.get(1);
    private static final long CODE_ID = 1002;

    /** Opens the info of the document with this title from the library and its categories dialog. */
    private Dialog openCategories(LibraryActivity library, String title) {
        // Under Robolectric, starting an activity only records the intent, so the info screen is
        // built from that recorded intent.
        itemView(library, title).findViewById(R.id.grid_item_library_info).performClick();
        DocumentInfoActivity info = Robolectric.buildActivity(DocumentInfoActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        info.findViewById(R.id.activity_document_info_category).performClick();
        idle();
        return shownDialog();
    }

    /**
     * Serves both adding and renaming: which one happens depends on whether the add or the edit
     * button was clicked before.
     */
    private static void apply(Dialog categories, String name) {
        ((EditText) categories.findViewById(R.id.fragment_dialog_document_categories_add_new_input)).setText(name);
        categories.findViewById(R.id.fragment_dialog_document_categories_add_new_apply).performClick();
        idle();
    }

    /** Reads the error dialog's message and closes it with its button. */
    private static String errorMessage() {
        // The alert is closed with its positive button, leaving the categories dialog open for the
        // next step.
        Dialog error = shownDialog();
        String message = ((TextView) error.findViewById(R.id.dialog_alert_message)).getText().toString();
        error.findViewById(R.id.dialog_alert_positive).performClick();
        idle();
        return message;
    }

    /** The row of the category with this name in the dialog's list. */
    private static View row(Dialog categories, String name) {
        // The list is laid out first so rows are bound. The result is the view holding the name,
        // whose parent row holds the edit and delete buttons, or null if no row shows the name.
        RecyclerView list = categories.findViewById(R.id.fragment_dialog_document_categories_list);
        layout(list);
        return findText(list, name);
    }

    private static List<String> names(List<Category> categories) {
        List<String> names = new ArrayList<>();
        for (Category category : categories) names.add(category.getName());
        return names;
    }

    @Test
    public void createsACategoryOnTheDocumentRefusingAnEmptyOrTakenName() throws Exception {
        LibraryActivity library = startLibrary();
        Dialog categories = openCategories(library, CODE);

        // A name of only spaces is refused; the first valid name is both created and checked on
        // the document.
        categories.findViewById(R.id.list_item_category_add).performClick();
        apply(categories, "  ");
        assertEquals(library.getString(R.string.user_category_alert_error_can_not_be_empty), errorMessage());

        apply(categories, "Codes");
        assertEquals(List.of("Codes"), names(App.getDatabase().getDocumentCategories(CODE_ID)));
        assertNotNull(row(categories, "Codes"));

        // Adding a name that already exists is refused, and the total stays at one category.
        categories.findViewById(R.id.list_item_category_add).performClick();
        apply(categories, "Codes");
        assertEquals(library.getString(R.string.user_category_alert_error_already_exist_message), errorMessage());
        assertEquals(1, App.getDatabase().getCategories().size());
    }

    @Test
    public void renamesUnchecksAndDeletesACategoryAfterConfirmation() throws Exception {
        LibraryActivity library = startLibrary();
        // Codes is created and linked to the document directly; Journals exists but is not linked.
        Category codes = App.getDatabase().createCategory("Codes");
        App.getDatabase().createCategory("Journals");
        App.getDatabase().addCategoryToDocument(codes.getId(), CODE_ID);
        Dialog categories = openCategories(library, CODE);

        // Renaming to another category's name is refused; to a new one it is kept.
        ((View) row(categories, "Codes").getParent()).findViewById(R.id.list_item_category_edit).performClick();
        apply(categories, "Journals");
        assertEquals(library.getString(R.string.user_category_alert_error_already_exist_message), errorMessage());
        // After the refusal the dialog is still renaming, so this apply renames Codes and keeps
        // its link to the document.
        apply(categories, "Building codes");
        assertEquals(List.of("Building codes", "Journals"), names(App.getDatabase().getCategories()));

        // Clicking a row's name toggles the category on the document: the renamed category goes
        // from checked to unchecked, and Journals becomes checked.
        row(categories, "Building codes").performClick();
        assertTrue(App.getDatabase().getDocumentCategories(CODE_ID).isEmpty());
        row(categories, "Journals").performClick();
        assertEquals(List.of("Journals"), names(App.getDatabase().getDocumentCategories(CODE_ID)));

        ((View) row(categories, "Journals").getParent()).findViewById(R.id.list_item_category_delete).performClick();
        idle();
        // Cancelling the alert keeps both categories. Only the positive button deletes, and that
        // also removes the category's link to the document.
        shownDialog().findViewById(R.id.dialog_alert_negative).performClick();
        idle();
        assertEquals(2, App.getDatabase().getCategories().size());
        ((View) row(categories, "Journals").getParent()).findViewById(R.id.list_item_category_delete).performClick();
        idle();
        shownDialog().findViewById(R.id.dialog_alert_positive).performClick();
        idle();
        assertEquals(List.of("Building codes"), names(App.getDatabase().getCategories()));
        assertTrue(App.getDatabase().getDocumentCategories(CODE_ID).isEmpty());
    }

    @Test
    public void theLibraryFilterShowsItsCategoriesDocumentsUntilTheCategoryIsDeleted() throws Exception {
        Category codes = App.getDatabase().createCategory("Codes");
        App.getDatabase().addCategoryToDocument(codes.getId(), CODE_ID);
        // The screen comes back with its filter set to that category.
        Bundle state = new Bundle();
        // Saved state under "FILTER_CATEGORY_IDS" restores the filter, so after setup(state) only
        // CODE shows; waitFor allows the grid to fill later.
        state.putLongArray("FILTER_CATEGORY_IDS", new long[] {codes.getId()});
        controller = Robolectric.buildActivity(LibraryActivity.class).setup(state);
        RecyclerView list = controller.get().findViewById(R.id.activity_library_grid);
        waitFor(() -> shownTitles(list).equals(List.of(CODE)));

        // The deletion is made in the database behind the screen and is seen after pause and
        // resume. The filter then no longer narrows the grid, and all TITLES show.
        App.getDatabase().deleteCategory(codes.getId());
        controller.pause().resume();
        waitFor(() -> shownTitles(list).equals(TITLES));
    }
}
