/*
 * Shows a dialog where the user ticks categories for one library document and can also create,
 * rename or delete categories. The dialog has two modes that share one header: setEditMode
 * switches between showing the list and showing the edit section. editingCategoryId tells the
 * apply click whether to create a new category (-1) or rename an existing one. Creation, renaming
 * and deletion are applied to both the library manager and the adapter, so the list stays in step
 * without a reload. Edit mode and the edited id are kept in saved state, but the dismiss listener
 * is held only in its field.
 */
package de.welralia.lookup.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Category;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.fragment.base.BaseDialogFragment;

import unnamed.AlertDialogBuilder;
import unnamed.CategoryAdapter;
import unnamed.KeyboardUtils;
import unnamed.LibraryItem;

public class DocumentCategoriesFragment extends BaseDialogFragment implements View.OnClickListener, CategoryAdapter.CategoryAdapterListener {
    /**
     * Called from onDismiss, so it fires whichever way the dialog closes.
     */
    public interface DocumentCategoriesDismissListener {
        void onDismissed();
    }

    public static final String TAG = DocumentCategoriesFragment.class.getSimpleName();
    private static final String ARG_ITEM = "EXTRA_LIBRARY_ITEM";
    private static final String STATE_MODE = "STATE_MODE";
    private static final String STATE_CATEGORY_ID = "STATE_CATEGORY_ID";

    private View backButton;
    private TextView titleView;
    private RecyclerView categoryList;
    private CategoryAdapter categoryAdapter;
    private View editSection;
    private EditText newCategoryInput;
    private View applyButton;

    private LibraryItem libraryItem;
    private boolean editMode;
    /**
     * -1 means the edit section creates a new category; any other value is the id of the category
     * being renamed.
     */
    private long editingCategoryId = -1;

    private DocumentCategoriesDismissListener dismissListener;

    /**
     * Only the item goes into the arguments. The listener is set on the instance, so after the
     * system recreates the fragment there is none until setDismissListener is called again.
     */
    public static DocumentCategoriesFragment newInstance(LibraryItem libraryItem, DocumentCategoriesDismissListener dismissListener) {
        final Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM, libraryItem);

        final DocumentCategoriesFragment fragment = new DocumentCategoriesFragment();
        fragment.setArguments(args);
        fragment.setDismissListener(dismissListener);

        return fragment;
    }

    /**
     * message is a string resource id shown under a fixed error title.
     */
    private void showErrorAlert(int message) {
        final AlertDialogBuilder alertBuilder = new AlertDialogBuilder(requireActivity());
        alertBuilder.setTitle(R.string.user_category_alert_error_title);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(R.string.ok, R.drawable.ic_done_white, null);
        alertBuilder.create().show();
    }

    /**
     * Deletes from storage first, then removes the row from the adapter by id.
     */
    private void deleteCategory(Category category, View v) {
        App.getLibraryManager().deleteCategory(category);
        categoryAdapter.removeCategory(category.getId());
    }

    /**
     * The keyboard is hidden only when leaving edit mode. On tablets the back button is hidden in
     * list mode; in edit mode it is always visible because it is the way back to the list.
     */
    private void setEditMode(boolean mode) {
        if (!mode) {
            KeyboardUtils.hideKeyboard(requireContext(), newCategoryInput);
        }

        backButton.setVisibility(!mode && KeyboardUtils.isTablet(requireContext()) ? View.GONE : View.VISIBLE);
        titleView.setText(mode ? R.string.user_category_create_view_title : R.string.user_category_list_title);
        categoryList.setVisibility(mode ? View.GONE : View.VISIBLE);
        editSection.setVisibility(mode ? View.VISIBLE : View.GONE);
        // Every call clears the input, so any caller that prefills text must do so after this
        // call.
        newCategoryInput.setText(null);
        editMode = mode;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_dialog_document_categories_add_new_apply:
                // The trimmed length check also rejects whitespace-only names such as "   ", which
                // isEmpty alone lets through.
                if (TextUtils.isEmpty(newCategoryInput.getText()) || newCategoryInput.getText().toString().trim().length() == 0) {
                    showErrorAlert(R.string.user_category_alert_error_can_not_be_empty);
                } else if (editingCategoryId == -1) {
                    // Create path. A null result from the manager is reported as a duplicate name.
                    final Category category = App.getLibraryManager().createCategory(newCategoryInput.getText().toString().trim());

                    if (category != null) {
                        // The new category is attached to this document straight away, then the
                        // view returns to the list and the adapter gets the new row.
                        App.getLibraryManager().addCategoryToDocument(category, libraryItem.getDocumentId());
                        setEditMode(false);
                        categoryAdapter.addCategory(category, true);
                    } else {
                        showErrorAlert(R.string.user_category_alert_error_already_exist_message);
                    }
                } else {
                    final String name = newCategoryInput.getText().toString().trim();

                    // Rename path, with duplicates checked against the adapter's categories. No
                    // match: rename in the adapter, then in storage. A match with the same id, for
                    // example an unchanged name, saves nothing and just leaves edit mode. A match
                    // with another id shows an error.
                    Category similarCategory = categoryAdapter.findByName(name);

                    if (similarCategory == null) {
                        Category category = categoryAdapter.renameCategory(editingCategoryId, name);
                        App.getLibraryManager().renameCategory(category, name);
                    } else if (similarCategory.getId() != editingCategoryId) {
                        showErrorAlert(R.string.user_category_alert_error_already_exist_message);
                        // Skips the reset below, so the dialog stays in edit mode with the same
                        // editingCategoryId and the user can correct the name.
                        break;
                    }

                    setEditMode(false);
                    // Resetting after leaving edit mode makes the next apply a create again.
                    editingCategoryId = -1;
                }
                break;

            case R.id.fragment_dialog_document_categories_back:
                // Outside edit mode back calls dismiss(). In edit mode it only returns to the list and
                // drops any pending rename.
                if (!editMode) {
                    dismiss();
                    break;
                }

                setEditMode(false);
                editingCategoryId = -1;
                break;
        }
    }

    @Override
    public void onAddRequested() {
        setEditMode(true);
    }

    @Override
    public void onEditRequested(Category category) {
        // The id is set before switching modes. The text is set afterwards because setEditMode
        // clears the input. The cursor is then moved to the end of the name.
        editingCategoryId = category.getId();
        setEditMode(true);

        newCategoryInput.setText(category.getName());
        newCategoryInput.setSelection(newCategoryInput.getText().length());
    }

    @Override
    public void onDeleteRequested(Category category) {
        final AlertDialogBuilder alertBuilder = new AlertDialogBuilder(requireActivity());
        alertBuilder.setTitle(R.string.user_category_alert_delete_confirmation_title);
        alertBuilder.setMessage(R.string.user_category_alert_delete_confirmation_message);
        alertBuilder.setPositiveButton(R.string.ok, R.drawable.ic_done_white, v -> {
            deleteCategory(category, v);
        });
        alertBuilder.setNegativeButton(R.string.cancel, R.drawable.ic_delete_white, null);
        alertBuilder.create().show();
    }

    @Override
    public void onCategoryChecked(Category category, boolean checked) {
        if (checked) {
            App.getLibraryManager().addCategoryToDocument(category, libraryItem.getDocumentId());
        } else {
            App.getLibraryManager().removeCategoryFromDocument(category, libraryItem.getDocumentId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here so that libraryItem is set before onViewCreated uses its document id.
        libraryItem = requireArguments().getParcelable(ARG_ITEM);

        return inflater.inflate(R.layout.fragment_dialog_categories, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.dismissListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_MODE, editMode);
        outState.putLong(STATE_CATEGORY_ID, editingCategoryId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backButton = view.findViewById(R.id.fragment_dialog_document_categories_back);
        backButton.setOnClickListener(this);
        titleView = view.findViewById(R.id.fragment_dialog_document_categories_title);

        categoryList = view.findViewById(R.id.fragment_dialog_document_categories_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        categoryList.setHasFixedSize(true);
        categoryList.setLayoutManager(layoutManager);
        categoryList.addItemDecoration(new DividerItemDecoration(requireContext(), layoutManager.getOrientation()));
        // The adapter gets every category plus the ones already on this document, and reports
        // changes back through this fragment's listener methods.
        categoryAdapter = new CategoryAdapter(App.getLibraryManager().getCategories(), App.getLibraryManager().getDocumentCategories(libraryItem.getDocumentId()), this);
        categoryList.setAdapter(categoryAdapter);

        editSection = view.findViewById(R.id.fragment_dialog_document_categories_edit_section);
        newCategoryInput = view.findViewById(R.id.fragment_dialog_document_categories_add_new_input);
        applyButton = view.findViewById(R.id.fragment_dialog_document_categories_add_new_apply);
        applyButton.setOnClickListener(this);

        // Restored only after all views are bound, because setEditMode below touches them.
        if (savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean(STATE_MODE);
            editingCategoryId = savedInstanceState.getLong(STATE_CATEGORY_ID, -1);
        }

        // Runs on first creation too (editMode false), which sets up the list-mode layout.
        setEditMode(editMode);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    public void setDismissListener(DocumentCategoriesDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }
}
