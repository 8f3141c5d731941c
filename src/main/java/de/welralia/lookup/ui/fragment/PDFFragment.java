package de.welralia.lookup.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.feuertrutz.brandschutzatlas.R;
import com.radaee.pdf.Document;
import com.softproduct.mylbw.model.PageData;
import com.softproduct.mylbw.model.docinfo.LinkInfo;

import de.welralia.lookup.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.SearchCallback;
import unnamed.SearchController;

/**
 * One page of the reader: the page image with its text annotations drawn above it. The hosting
 * activity hears, through the nested interfaces it implements, when the page is attached, shown
 * and hidden, tapped, or one of its links is followed.
 */
public class PDFFragment extends Fragment {
    private static final String ARG_VERSION_ID = "ARG_VERSION_ID";
    private static final String ARG_PAGE = "ARG_PAGE";
    /** Renders the pages and reads their data, one page after the other. */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "pages");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final MutableLiveData<Boolean> userInputLock = new MutableLiveData<>(false);
    private PageView pdfView;
    private View textAnnotationsView;
    private PageData pageData;
    private int displayMode;

    /** page is the 0-based document page. */
    public static PDFFragment newInstance(long versionId, int page) {
        Bundle args = new Bundle();
        args.putLong(ARG_VERSION_ID, versionId);
        args.putInt(ARG_PAGE, page);
        PDFFragment fragment = new PDFFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public long getVersionId() {
        return requireArguments().getLong(ARG_VERSION_ID);
    }

    /** The 0-based document page. */
    public int getPage() {
        return requireArguments().getInt(ARG_PAGE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            ((FragmentListener) context).onFragmentAttached(this);
        }
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof FragmentListener) {
            ((FragmentListener) getActivity()).onFragmentDetached(this);
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pdf, container, false);
        pdfView = root.findViewById(R.id.fragment_pdf_page);
        textAnnotationsView = root.findViewById(R.id.fragment_pdf_text_annotations);
        pdfView.setOnClickListener(v -> onPageTapped());
        setDisplayMode(displayMode);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        long versionId = getVersionId();
        int page = getPage();
        String path = App.getStorage().getVersionFile(versionId).getPath();
        int width = getResources().getDisplayMetrics().widthPixels;
        LOADER.execute(() -> {
            PageData data = App.getDataManager().loadPageData(versionId, page);
            data.parseWordsData();
            Document document = new Document();
            Bitmap image = null;
            if (document.Open(path, null) == 0) {
                image = document.renderPage(App.getDataManager().getFilePage(versionId, page), width);
                document.Close();
            }
            Bitmap rendered = image;
            MAIN.post(() -> onPageLoaded(data, rendered));
        });
    }

    private void onPageLoaded(PageData data, Bitmap image) {
        if (getView() == null) {
            return;
        }
        pageData = data;
        pdfView.setImageBitmap(image);
        // Only the shown page's data goes to the reader; the others go along when shown.
        if (isResumed() && getActivity() instanceof FragmentListener) {
            ((FragmentListener) getActivity()).onPageDataLoaded(pageData);
        }
    }

    /** The page's words, links and label; null until they are loaded. */
    public PageData getPageData() {
        return pageData;
    }

    /** The pager resumes only the page it shows. */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof FragmentListener) {
            ((FragmentListener) getActivity()).onPageShown(this, pageData);
        }
    }

    @Override
    public void onPause() {
        if (getActivity() instanceof FragmentListener) {
            ((FragmentListener) getActivity()).onPageHidden(this);
        }
        super.onPause();
    }

    private void onPageTapped() {
        if (getActivity() instanceof TapListener) {
            ((TapListener) getActivity()).onTap();
        }
    }

    /** Called by the reader once the page is the shown one. */
    public void onShown() {
        if (pdfView != null) {
            pdfView.reloadAnnotations();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            endSelection();
        }
    }

    /** 0 while the reader's bars are hidden; see DisplayMetricsUtil. */
    public void setDisplayMode(int mode) {
        displayMode = mode;
        View seekBar = getActivity() == null ? null : getActivity().findViewById(R.id.activity_reader_layout_seekbar);
        if (pdfView != null) {
            // With the bars shown, the page ends above the seek bar that lies over it.
            pdfView.setPadding(0, 0, 0, mode == 0 || seekBar == null ? 0 : seekBar.getHeight());
        }
    }

    /** Drops the selection and editing state, as before the reader leaves the page. */
    public void reset() {
        endSelection();
    }

    /** Ends the text selection before a search for the selected text starts. */
    public void prepareSearch() {
        endSelection();
    }

    private void endSelection() {
        if (pdfView != null) {
            pdfView.clearSelection();
        }
        userInputLock.setValue(false);
    }

    public PageView getPdfView() {
        return pdfView;
    }

    public View getTextAnnotationsView() {
        return textAnnotationsView;
    }

    /** The page's graphic annotation editing, or null while the page has none. */
    public AnnotationController getAnnotationController() {
        // TODO(annotations): the page's graphic annotation controller.
        return null;
    }

    /** True while the page takes the touches (selecting or drawing), so the pager must not swipe. */
    public LiveData<Boolean> getUserInputLock() {
        return userInputLock;
    }

    public boolean isLocked() {
        return Boolean.TRUE.equals(userInputLock.getValue());
    }

    /** The page's image, with the text selection and the annotations drawn over it. */
    public static class PageView extends ImageView {

        public PageView(Context context, android.util.AttributeSet attrs) {
            super(context, attrs);
        }

        public void clearSelection() {
            setSelected(false);
        }

        /** Draws the page again with its current marks. */
        public void reloadAnnotations() {
            invalidate();
        }
    }

    /** Edits the page's graphic annotations. */
    public static class AnnotationController {

        /** Whether taps on links move to other pages. */
        public void setNavigationEnabled(boolean enabled) {
            // TODO(annotations): ignore links while drawing.
        }
    }

    /** The reader, which keeps track of its attached and shown pages. */
    public interface FragmentListener {
        void onFragmentAttached(PDFFragment fragment);

        void onFragmentDetached(PDFFragment fragment);

        void onPageShown(PDFFragment fragment, PageData pageData);

        void onPageHidden(PDFFragment fragment);

        void onPageDataLoaded(PageData pageData);
    }

    public interface TapListener {
        void onTap();
    }

    public interface LinkListener {
        void onLinkClicked(LinkInfo linkInfo);
    }

    /** The screen that owns the search the page shows hits of. */
    public interface SearchHost {
        SearchController getSearchController();
    }

    /** The screen that starts searches for text selected on a page. */
    public interface ReaderHost {
        SearchCallback getSearchCallback();
    }

    /** The library screen's side of the pages. */
    public interface Listener {
    }
}
