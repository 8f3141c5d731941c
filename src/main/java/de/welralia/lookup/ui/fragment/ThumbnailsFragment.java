/*
 * Shows a grid of a version's pages, labelled 1 to the page count, each with an image of its file
 * page above the number while the version's file is open. The attaching context supplies the
 * version and receives taps. onViewCreated opens the file into the shared Document, builds the
 * adapter and scrolls to the page passed in the arguments, and onDestroyView closes that Document
 * again. The host may call onOverviewSelected and onOverviewReshown at any time; before the view
 * exists they do nothing.
 */
package de.welralia.lookup.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.feuertrutz.brandschutzatlas.R;
import com.radaee.pdf.Document;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.List;

import unnamed.ReaderHost;
import unnamed.VersionProvider;

/**
 * The overview of the administration screen: the version's page images with their numbers; a tap
 * opens the page in the reader. Arguments EXTRA_CURRENT_PAGE_NUMBER (document page) and
 * EXTRA_ACTUAL_PAGE_NUMBER (the reader's page) mark where the reader was.
 */
public class ThumbnailsFragment extends Fragment implements AdapterView.OnItemClickListener {
    private GridView grid;
    private VersionProvider versionProvider;
    private ReaderHost host;
    /**
     * One Document renders the images for every row; it is opened with each new view and closed in
     * onDestroyView, so rows get images only while the view lives.
     */
    private final Document document = new Document();

    public ThumbnailsFragment() {
        // Declared in a layout, so the host fills in the arguments of this bundle.
        setArguments(new Bundle());
    }

    /**
     * The context must implement both VersionProvider and ReaderHost, or the casts below throw
     * ClassCastException.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        versionProvider = (VersionProvider) context;
        host = (ReaderHost) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_thumbnails, container, false);
        grid = root.findViewById(R.id.thumbnails_grid);
        grid.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<String> pages = new ArrayList<>();
        Version version = versionProvider.getVersion();
        // A missing version gives an empty grid; e.g. 3 pages give the labels "1", "2", "3" at
        // positions 0 to 2.
        int count = version == null ? 0 : version.getPageCount();
        for (int page = 1; page <= count; page++) {
            pages.add(String.valueOf(page));
        }
        if (version != null) {
            document.Open(App.getStorage().getVersionFile(version.getVersionId()).getPath(), null);
        }
        grid.setAdapter(new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, pages) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // super.getView sets the page number as the text and reuses convertView when one
                // is given.
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Without the file, its page or a renderer, the page number stands alone.
                int filePage = document.IsOpened()
                        ? App.getDataManager().getFilePage(version.getVersionId(), position) : -1;
                // A negative file page means no image. The width is kept at least 1 px for when
                // the grid still reports a column width of 0.
                Bitmap image = filePage < 0 ? null
                        : document.renderPage(filePage, Math.max(grid.getColumnWidth(), 1));
                // The null drawable is set as well, so a recycled row does not keep the previous
                // page's image; the image sits above the number.
                view.setCompoundDrawablesWithIntrinsicBounds(null,
                        image == null ? null : new BitmapDrawable(getResources(), image), null, null);
                return view;
            }
        });
        onOverviewReshown();
    }

    @Override
    public void onDestroyView() {
        document.Close();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Cleared so a click after detaching reaches no host; onItemClick checks host for this.
        versionProvider = null;
        host = null;
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position is passed as the page both to the availability check and to the
        // reader, so grid positions and reader page indexes must match.
        if (host != null && versionProvider.isPageAvailable(position)) {
            host.onOpenPage(position);
        }
    }

    /** The overview tab was picked: show the reader's page. */
    public void onOverviewSelected() {
        onOverviewReshown();
    }

    /** The overview tab is shown again. */
    public void onOverviewReshown() {
        // grid is null before onCreateView, and the call is then skipped. The argument is read
        // again on each call, so the host can update it in the bundle; a missing value scrolls to
        // the first row.
        if (grid != null) {
            grid.setSelection(requireArguments().getInt("EXTRA_CURRENT_PAGE_NUMBER", 0));
        }
    }
}
