/*
 * Drives the contextual action bar shown while a passage or annotation is selected in the reader.
 * onCreateActionMode inflates the menu and wires the mark-type spinner. onPrepareActionMode also
 * runs whenever the mode is invalidated; it chooses between the full menu and the dummy-mark menu,
 * syncs the spinner to the annotation's type and color, and sets item visibility.
 * onActionItemClicked routes copy, search, notes, share, delete and group actions to the host. The
 * annotation field, set through setAnnotation, is the item these actions read, while delete acts
 * on the host's selected annotation instead.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationPlace;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.ReaderActivity;
import de.welralia.lookup.ui.fragment.PDFFragment;
import de.welralia.lookup.ui.view.Spinner;

import java.util.ArrayList;
import java.util.List;

public class ReaderActionModeCallback implements ActionMode.Callback, AdapterView.OnItemSelectedListener {

    protected final static String TAG = ReaderActionModeCallback.class.getSimpleName();
    private final ReaderCallbacks host;
    /**
     * May be null; searchAnnotation skips the search in that case.
     */
    private final SearchCallback searchCallback;
    /**
     * The item the menu currently acts on; copy, search, notes, share, group and the spinner sync
     * all read it.
     */
    private AnnotationItem annotation;
    private Spinner markSpinner;
    private MarkTypeAdapter markAdapter;
    /**
     * Restore of the spinner's item listener posted by selectMarkInSpinner and not yet run; null
     * when none is pending.
     */
    private Runnable pendingRestore;

    /**
     * Keeps the adapter's collapsed look in step with whether the spinner dropdown is open.
     */
    private final Spinner.OnSpinnerEventsListener spinnerEventsListener = new Spinner.OnSpinnerEventsListener() {

        @Override
        public void onSpinnerOpened() {
            markAdapter.setCollapsed(false);
        }

        @Override
        public void onSpinnerClosed() {
            markAdapter.setCollapsed(true);
        }
    };


    /**
     * The host's reader activity must also be a PDFFragment.ReaderHost, or the cast throws
     * ClassCastException.
     */
    public ReaderActionModeCallback(ReaderCallbacks host) {
        this.host = host;
        searchCallback = ((PDFFragment.ReaderHost)host.getReaderActivity()).getSearchCallback();
    }

    /**
     * Copies annotation text to clipboard
     */
    private void copyAnnotationText() {
        final Context context = App.getAppContext();
        final Resources res = context.getResources();
        // The copied text is empty when the annotation has no annotated text, and the toast
        // appears only when the clipboard service is available.
        String annotationText = getAnnotationText();
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText("annotation", annotationText);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, res.getString(R.string.annotation_copy), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Delete annotation from current page
     */
    private void deleteAnnotation() {
        // Acts on the host's selected annotation, not the annotation field. The selection is
        // cleared and annotations reloaded before the view is redrawn and the action mode
        // finished, and listeners hear of the deletion last.
        final AnnotationItem annotation = host.getSelectedAnnotation();
        host.getAnnotations().remove(annotation);

        host.getPdfFragment().getPdfView().clearSelection();
        host.getPdfFragment().getPdfView().reloadAnnotations();
        host.getPdfFragment().getPdfView().invalidate();
        host.getActionMode().finish();

        AnnotationEvents.notifyDeleted(annotation);
    }

    /**
     * Returns annotation text
     */
    private String getAnnotationText() {
        AnnotationPlace place = annotation.getPlace();
        return place.getAnnotatedText() != null ? place.getAnnotatedText() : "";
    }

    /**
     * Returns list of supported mark type (color)
     *
     * @param res resources
     * @return list of mark types
     */
    private List<MarkType> buildMarkTypes(Resources res) {
        // Index 0 holds null as the no-mark entry, so spinner position n shows titles[n - 1]; for
        // example 6 titles give 7 items. The icon array needs an entry for every title, and it is
        // recycled once read.
        final String[] titles = res.getStringArray(R.array.reader_mark_types_titles);
        TypedArray icons = res.obtainTypedArray(R.array.reader_mark_types_icons);

        List<MarkType> items = new ArrayList<MarkType>();
        items.add(null);
        for (int i = 0; i < titles.length; ++i)
            items.add(new MarkType(titles[i], icons.getDrawable(i)));
        icons.recycle();

        return items;
    }

    /**
     * Determines if can be marked.
     *
     * @return true if can be marked, otherwise false
     */
    private boolean canMark() {
        return annotation.isMarkable();
    }

    /**
     * Determines if the annotation is the host's active annotation.
     *
     * @return true if active, otherwise false
     */
    private boolean isActiveAnnotation() {
        // Identity comparison: true only when the field holds the same object as the host's active
        // annotation.
        return annotation == host.getActiveAnnotation();
    }

    /**
     * Callback to confirm note insertion.
     *
     * @param dialog dialog interface
     */
    private void onNotesDialogConfirm(DialogInterface dialog) {
        host.openNote(annotation);
    }

    /**
     * Callback to confirm the annotation deletion.
     *
     * @param v the view invoking that callback
     */
    private void onDeleteConfirmed(View v) {
        deleteAnnotation();
    }


    /**
     * Restores spinner listener.
     *
     * @param listener spinner listener
     */
    private void restoreSpinnerListener(final AdapterView.OnItemSelectedListener listener) {
        // Clearing pendingRestore lets the next selectMarkInSpinner call queue a fresh restore
        // instead of reusing this one.
        markSpinner.setOnItemSelectedListener(listener);
        pendingRestore = null;
    }

    /**
     * Search annotation in the book
     */
    private void searchAnnotation() {

        // The selection is dismissed and the view reset before the search starts; the search uses
        // the annotated text, empty when there is none, from the current document page.
        host.dismissSelection();
        host.getPdfFragment().getPdfView().reloadAnnotations();
        host.getPdfFragment().getPdfView().clearSelection();
        host.getPdfFragment().prepareSearch();


        final String searchString = getAnnotationText();

        if (searchCallback != null) {
            searchCallback.search(host.getReaderActivity().getCurrentDocumentPage(), true, searchString);
        }
    }

    /**
     * Sets menu item state
     *
     * @param menu    menu instance to search the {@code item}
     * @param id      menu item id
     * @param visible visibility
     * @param enabled state
     */
    private void setMenuItemState(Menu menu, int id, boolean visible, boolean enabled) {
        // Every id passed in must exist in the current menu, since findItem returns null
        // otherwise.
        MenuItem item = menu.findItem(id);
        item.setVisible(visible);
        item.setEnabled(enabled);
    }

    /**
     * Updates action mode menu
     */
    private void updateMenu(Menu menu) {
        // The placeholder item is always hidden; the others depend on whether the annotation is
        // the active one and whether it can be marked.
        setMenuItemState(menu, R.id.menu_dummy, false, false);
        updateDeleteItem(menu);
        updateGroupItem(menu);
        updateMarkItem(menu);
    }

    /**
     * Updates delete item state
     */
    private void updateDeleteItem(Menu menu) {
        // Delete shows only for a markable annotation that is not the host's active one.
        setMenuItemState(menu, R.id.menu_delete, !isActiveAnnotation() && canMark(), true);
    }

    /**
     * Updates group item
     */
    private void updateGroupItem(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_annotation_group);
        // For the active annotation the group item gets an empty title and stays hidden; otherwise
        // it shows when the annotation can be marked.
        item.setTitle(isActiveAnnotation() ? R.string.empty : R.string.reader_cab_group);
        item.setVisible(!isActiveAnnotation() && canMark());
    }

    /**
     * Updates mark item
     */
    private void updateMarkItem(Menu menu) {
        setMenuItemState(menu, R.id.menu_mark, canMark(), true);
    }


    /**
     * Selects mark in spinner.
     *
     * @param menu action mode menu
     */
    private void selectMarkInSpinner(Menu menu) {

        boolean queueNewRestore;
        final Annotation annotationOnPage = annotation.getAnnotation();
        final MenuItem menuMarkItem = menu.findItem(R.id.menu_mark);
        final View view = menuMarkItem.getActionView();

        // Only the full menu has a Spinner as the mark item's action view; with the dummy-mark
        // menu nothing is synced.
        if (!(view instanceof Spinner)) return;

        queueNewRestore = true;
        Spinner spinner = (Spinner) view;

        // A pending restore means the listener is currently null, so a new restore would capture
        // that null. Instead the pending one, which holds the original listener, is cancelled here
        // and posted again below.
        if (pendingRestore != null && annotationOnPage != null) {
            queueNewRestore = false;
            markSpinner.removeCallbacks(pendingRestore);
        }

        if (annotationOnPage != null) {
            AdapterView.OnItemSelectedListener listener = markSpinner.getOnItemSelectedListener();
            // clear listener while the selection is changed
            markSpinner.setOnItemSelectedListener(null);
            // Positions follow buildMarkTypes: 0 is no mark, 1 to 4 the four mark colors, 5
            // underline and 6 crossed. Passing false to setSelection skips the animation, and a
            // mark of any other color leaves the selection unchanged.
            switch (annotationOnPage.getType()) {
                case Underline:
                    spinner.setSelection(5, false);
                    break;
                case Crossed:
                    spinner.setSelection(6, false);
                    break;
                case Mark:
                    switch (annotationOnPage.getColor()) {
                        case Yellow:
                            spinner.setSelection(1, false);
                            break;
                        case Blue:
                            spinner.setSelection(4, false);
                            break;
                        case Red:
                            spinner.setSelection(3, false);
                            break;
                        case Green:
                            spinner.setSelection(2, false);
                            break;
                    }
                    break;
                default:
                    spinner.setSelection(0, false);
                    break;
            }

            // restore the listener after the selection has been applied
            if (queueNewRestore) {
                pendingRestore = () -> restoreSpinnerListener(listener);
            }

            // Posting defers the restore until work already queued on the spinner's thread has
            // run.
            markSpinner.post(pendingRestore);
        } else {
            // Text that is no annotation yet starts at "none", as in a new bar.
            spinner.setSelection(0, false);
        }

    }

    /**
     * Invalidates reader.
     */
    public void invalidateReader() {

        // Invalidating the mode makes the framework call onPrepareActionMode again, which
        // refreshes the menu; nothing happens without an action mode.
        if (host.getActionMode() != null)
            host.getActionMode().invalidate();
    }

    /**
     * Dismisses mark spinner.
     *
     * @param isDismiss true for dismiss
     */
    public void dismissSpinner(boolean isDismiss) {
        // Closes only when asked to and when the spinner exists and is open.
        if (markSpinner != null && markSpinner.isOpened() && isDismiss)
            markSpinner.close();
    }

    /**
     * Changes annotation.
     *
     * @param annotation new annotation
     */
    public void setAnnotation(AnnotationItem annotation) {
        // The menu is not refreshed here; the new item is used by the next action or prepare pass.
        this.annotation = annotation;
    }


    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        // Returns true when the item was handled; share without an annotation and unknown ids
        // return false.
        int itemId = item.getItemId();

        if (itemId == R.id.menu_copy) {
            copyAnnotationText();

        } else if (itemId == R.id.menu_search) {
            searchAnnotation();

        } else if (itemId == R.id.menu_notes) {

            // For the active annotation the host first gets the chance to handle an existing note.
            // Otherwise a yellow mark is added, and when the account dialog should show, the note
            // opens from the dialog's confirm callback instead of below.
            if (isActiveAnnotation() && host.handleExistingNote(annotation, true)) return true;

            if (isActiveAnnotation()) {

                ReaderActivity activity = (ReaderActivity) host.getReaderActivity();

                // add mark into notes and select it
                host.addMark(annotation, Annotation.AnnotationType.Mark, Annotation.AnnotationColor.Yellow);
                // In a trial the mark is not stored and the notice shows instead; no note opens.
                if (annotation.getAnnotation() == null) return true;

                if (activity.shouldShowAccountDialog()) {
                    activity.showAccountDialog(this::onNotesDialogConfirm);
                    return true;
                }
            }

            host.openNote(annotation);

        } else if (itemId == R.id.menu_share) {
            final AnnotationItem annotation = this.annotation;
            if (annotation != null) {
                host.shareAnnotation(annotation);
            } else {
                return false;
            }

        } else if (itemId == R.id.menu_delete) {
            // Deletion runs only from the positive button; the negative button just dismisses the
            // dialog.
            AlertDialogBuilder builder = new AlertDialogBuilder(host.getReaderActivity());
            builder.setTitle(R.string.dialog_title_warning);
            builder.setMessage(R.string.warning_delete_annotation);
            builder.setPositiveButton(R.string.yes, R.drawable.ic_done_white, this::onDeleteConfirmed);
            builder.setNegativeButton(R.string.no, R.drawable.ic_delete_white, null);
            builder.create().show();
            return true;
        } else if (itemId == R.id.menu_annotation_group) {
            // Passes the annotation's page and the stored annotation's uuid to the host's group
            // view.
            final Annotation selected = annotation.getAnnotation();
            host.showAnnotationGroup(annotation.getPage(), selected.getUuid());
            return true;
        } else
            return false;

        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        CabUtils.setDoneButtonText(host.getReaderActivity(), R.string.reader_cab_done_text);
        mode.getMenuInflater().inflate(R.menu.menu_reader, menu);

        // The spinner is wired once per action mode: items come from buildMarkTypes, the events
        // listener drives the collapsed state, and selections go to a MarkSelectionListener built
        // with the current annotation.
        Resources resources = host.getReaderActivity().getResources();
        List<MarkType> items = buildMarkTypes(resources);
        markAdapter = new MarkTypeAdapter(host.getReaderActivity(), items);
        markSpinner = (Spinner) menu.findItem(R.id.menu_mark).getActionView();
        markSpinner.setOnSpinnerEventsListener(spinnerEventsListener);
        AdapterView.OnItemSelectedListener spinnerItemListener = new MarkSelectionListener(host, annotation, ReaderActionModeCallback.this);
        markSpinner.setOnItemSelectedListener(spinnerItemListener);
        markSpinner.setAdapter(markAdapter);

        // Only above Lollipop does creation run the prepare pass itself, setting spinner selection
        // and item states right away.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            onPrepareActionMode(mode, menu);


        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        host.onActionModeFinished();
        host.clearActiveAnnotation();
        ((ReaderActivity) host.getReaderActivity()).setUiFlags(false, 2);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        invalidateReader();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // The mark item's action view tells which menu is inflated: a Spinner means the full menu,
        // anything else the dummy-mark menu.
        boolean fullMenuShown = menu.findItem(R.id.menu_mark).getActionView() instanceof Spinner;
        final boolean annotationSelected = isActiveAnnotation();
        final boolean selectInSpinner;

        // The full menu is used unless the annotation is active and the host reports an existing
        // note. A menu is re-inflated only when the other one is showing, and a fresh full menu
        // needs its spinner wired again with the existing adapter.
        if (!annotationSelected || !host.handleExistingNote(annotation, false)) {

            if (!fullMenuShown) {

                menu.clear();
                mode.getMenuInflater().inflate(R.menu.menu_reader, menu);

                markSpinner = (Spinner) menu.findItem(R.id.menu_mark).getActionView();
                markSpinner.setOnSpinnerEventsListener(spinnerEventsListener);
                AdapterView.OnItemSelectedListener spinnerItemListener = new MarkSelectionListener(host, annotation, ReaderActionModeCallback.this);
                markSpinner.setOnItemSelectedListener(spinnerItemListener);
                markSpinner.setAdapter(markAdapter);
            }

            selectInSpinner = true;

        } else {

            if (fullMenuShown) {
                menu.clear();
                mode.getMenuInflater().inflate(R.menu.menu_reader_dummy_mark, menu);
            }

            selectInSpinner = false;
        }

        // Spinner sync runs only with the full menu; updateMenu runs in both cases.
        if (selectInSpinner)
            selectMarkInSpinner(menu);

        updateMenu(menu);
        return true;
    }
}
