/*
 * Lists the bookmarks of the open version and lets the user open, annotate or delete them. The
 * hosting activity must implement ReaderHost and VersionProvider; onAttach casts the context to
 * both, and the adapter built in onViewCreated keeps the provider to check whether a page is
 * available. The owner pushes data through updateBookmarks, which needs the adapter and so works
 * only after onViewCreated. A tap opens the page through the host, or goes to the shop or the
 * default screen when the page is not available. A long press opens BookmarkDialogFragment as a
 * child dialog, and each row's delete button asks for confirmation before deleting.
 */
package de.welralia.lookup.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Version;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.AnnotationItem;
import unnamed.AlertDialogBuilder;
import unnamed.AnnotationStore;
import unnamed.ReaderHost;
import unnamed.VersionNavigator;
import unnamed.VersionProvider;
import unnamed.ViewFinder;

public class BookmarksFragment extends Fragment implements AdapterView.OnItemClickListener, BookmarkDialogFragment.Listener {

    private ReaderHost listener;
    private VersionProvider versionProvider;
    private BookmarksAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts share one try, so if the first fails the second is skipped and both stay
        // null. If only the second fails, listener is set but versionProvider stays null.
        try {
            this.listener = (ReaderHost) context;
            this.versionProvider = (VersionProvider) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false);
    }

    @Override
    public void onDetach() {
        // Only listener is cleared; versionProvider stays, so onItemClick checks listener alone.
        listener = null;
        super.onDetach();
    }

    public void updateBookmarks(List<AnnotationItem> bookmarks) {
        // adapter is created in onViewCreated, so this must not be called before the view exists.
        adapter.setBookmarks(bookmarks);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        ListView bookmarksList = root.findViewById(R.id.bookmarks_list);
        // The provider is fixed here; the adapter uses it for every row and for deletion.
        adapter = new BookmarksAdapter(versionProvider);
        bookmarksList.setAdapter(adapter);
        bookmarksList.setOnItemClickListener(this);
        // editNote returns true, which consumes the long press so no item click follows it.
        bookmarksList.setOnItemLongClickListener((parent, view, position, id) -> editNote((AnnotationItem) parent.getItemAtPosition(position)));
    }

    /** Opens the note dialog of the bookmark, as a child whose listener is this fragment. */
    private boolean editNote(AnnotationItem bookmark) {
        Bundle args = new Bundle();
        args.putString("EXTRA_BOOKMARK_UUID", bookmark.getAnnotation().getUuid());
        BookmarkDialogFragment dialog = new BookmarkDialogFragment();
        dialog.setArguments(args);
        // The child fragment manager makes this fragment the dialog's parent, which is where the
        // dialog looks for its Listener.
        dialog.show(getChildFragmentManager(), BookmarkDialogFragment.class.getSimpleName());
        return true;
    }

    /** The store tells the screen about the change, which then loads the bookmarks again. */
    @Override
    public void onNoteChanged(String noteString) {
    }

    /**
     * Nothing to do when the dialog closes; the list is refreshed through updateBookmarks.
     */
    @Override
    public void onEditFinished() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // listener is null after onDetach or after a failed cast; the click is then ignored.
        if (listener == null) {
            return;
        }

        AnnotationItem bookmark = (AnnotationItem) parent.getItemAtPosition(position);
        // Start pages are zero-based: getView shows page 0 as 1, while onOpenPage gets the raw
        // value.
        int page = bookmark.getAnnotation().getStartPage();

        Version version = versionProvider.getVersion();
        if (versionProvider.isPageAvailable(page)) {
            listener.onOpenPage(page);
        } else {
            // For an unavailable page, a shop version opens its shop entry by version id and any
            // other version opens the default screen.
            if (version.isShop()) {
                VersionNavigator.openShop(requireActivity(), version.getVersionId());
            } else {
                VersionNavigator.openDefault(requireActivity());
            }
        }
    }

    /**
     * Holds the sorted bookmarks and builds one row per bookmark, with date, page, note and a
     * delete button.
     */
    private class BookmarksAdapter extends BaseAdapter {

        private List<AnnotationItem> bookmarks;
        private SimpleDateFormat dateFormat;
        private VersionProvider versionProvider;

        BookmarksAdapter(VersionProvider versionProvider) {
            this.bookmarks = new ArrayList<>();
            // Built once per adapter; getString needs the fragment attached, which holds in
            // onViewCreated.
            this.dateFormat = new SimpleDateFormat(getString(R.string.annotation_date_format), Locale.US);
            this.versionProvider = versionProvider;
        }

        /**
         * Removes from the store first, then from the list. remove matches by equals, so the same
         * AnnotationItem instance or an equal one must be passed.
         */
        private void deleteBookmark(AnnotationItem bookmark, View view) {
            AnnotationStore.delete(versionProvider.getVersion().getVersionId(), bookmark.getAnnotation());
            bookmarks.remove(bookmark);
            // Redraws the list, so the row disappears and getCount drops by one.
            notifyDataSetChanged();
        }

        private void confirmDelete(AnnotationItem bookmark, View view) {
            new AlertDialogBuilder(requireContext())
                    .setTitle(R.string.dialog_title_warning)
                    .setMessage(R.string.warning_delete_bookmark)
                    .setPositiveButton(R.string.yes, R.drawable.ic_done_white, v -> deleteBookmark(bookmark, v))
                    .setNegativeButton(R.string.no, R.drawable.ic_delete_white, null)
                    .create().show();
        }

        /**
         * Keeps the caller's list reference and sorts it in place by AnnotationItem's natural order.
         * The caller sees the new order and later deletions, and the list must be mutable.
         */
        void setBookmarks(List<AnnotationItem> bookmarks) {
            this.bookmarks = bookmarks;
            Collections.sort(bookmarks);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return bookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change after sorting or deleting and do not identify a
            // bookmark.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AnnotationItem bookmark = (AnnotationItem) getItem(position);
            Context context = parent.getContext();
            View view = convertView;

            // Recycled rows are reused; every field below is set again so no value stays from the
            // old bookmark.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.list_item_bookmark, parent, false);
            }

            TextView dateView = (TextView) ViewFinder.find(view, R.id.item_bookmark_date);
            TextView pageNumberView = (TextView) ViewFinder.find(view, R.id.item_bookmark_page);
            TextView noteView = (TextView) ViewFinder.find(view, R.id.item_bookmark_note);
            View deleteButton = ViewFinder.find(view, R.id.item_bookmark_delete);

            int page = bookmark.getAnnotation().getStartPage();
            // Example: a bookmark on start page 4 is shown with the number 5 in the page pattern.
            String pageString = context.getString(R.string.annotations_page_pattern, page + 1);

            pageNumberView.setText(pageString);
            dateView.setText(dateFormat.format(bookmark.getContent().getUpdateTime()));

            // An unavailable page shows the notice instead of the note, even when a note exists.
            if (!versionProvider.isPageAvailable(page)) {
                noteView.setVisibility(View.VISIBLE);
                noteView.setText(R.string.annotation_text_page_not_available);
            } else {
                List<AnnotationItem.AttachmentItem> noteItems = bookmark.getAttachments();
                if (noteItems.isEmpty()) {
                    noteView.setVisibility(View.GONE);
                } else {
                    // Only the first attachment's note is shown.
                    AnnotationItem.AttachmentItem noteItem = noteItems.get(0);
                    noteView.setText(noteItem.getContent().getNote());
                    noteView.setVisibility(View.VISIBLE);
                }
            }

            // Set on every bind so a recycled row deletes its current bookmark, not the one it
            // showed before.
            deleteButton.setOnClickListener(v -> confirmDelete(bookmark, v));
            return view;
        }
    }
}
