/*
 * Shows one document page. A background thread loads the page's data and renders its image; back
 * on the main thread, onPageLoaded hands the image and words to PageView and works out the search
 * hits, unless the view is gone by then. PageView lays the words out itself, hit-tests touches
 * against those boxes and draws the stored marks and the selection. A long press plus a drag
 * selects words, sets userInputLock and passes the selection to the reader's callbacks;
 * endSelection frees the lock. The hosting activity hears of attach, detach, resume and pause
 * through FragmentListener and of taps and links through the other nested interfaces, each checked
 * on its own, so a host implements only those it needs.
 */
package de.welralia.lookup.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.feuertrutz.brandschutzatlas.R;
import com.radaee.pdf.Document;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.AnnotationPlace;
import com.softproduct.mylbw.model.PageData;
import com.softproduct.mylbw.model.docinfo.LinkInfo;
import com.softproduct.mylbw.model.docinfo.Word;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AnnotationItem;
import unnamed.AnnotationEvents;
import unnamed.AnnotationStore;
import unnamed.ReaderCallbacks;
import unnamed.GraphicAnnotationEditor;
import unnamed.SearchCallback;
import unnamed.SearchController;

/**
 * One page of the reader: the page image with its text annotations drawn above it. The hosting
 * activity hears, through the nested interfaces it implements, when the page is attached, shown
 * and hidden, tapped, or one of its links is followed.
 */
public class PDFFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read by getVersionId and getPage.
     */
    private static final String ARG_VERSION_ID = "ARG_VERSION_ID";
    private static final String ARG_PAGE = "ARG_PAGE";
    /** Renders the pages and reads their data, one page after the other. */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "pages");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Handed to the editor as well; selectWords sets it true and endSelection sets it false.
     */
    private final MutableLiveData<Boolean> userInputLock = new MutableLiveData<>(false);
    private PageView pdfView;
    private GraphicAnnotationEditor editor;
    private final AnnotationController annotationController = new AnnotationController();
    private View textAnnotationsView;
    private PageData pageData;
    private List<Word> searchHits = Collections.emptyList();
    /**
     * Kept so that a mode set before the view exists is applied in onCreateView.
     */
    private int displayMode;
    /** While a long press drags the selection: the pressed word and the word under the finger, else -1. */
    private int selectionAnchor = -1;
    private int selectionDrag = -1;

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
        // requireArguments throws when the fragment was built without newInstance's arguments.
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
        // Reported before super.onDetach, while getActivity still returns the host.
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
        // The editor is appended to the root after the page, so it lies above the page and its
        // text annotations.
        editor = new GraphicAnnotationEditor(requireContext(), getVersionId(), getPage(), userInputLock);
        ((ViewGroup) root).addView(editor);
        pdfView.setOnLongClickListener(v -> onPageLongPressed());
        // Returns false, so the view's own click and long-click detection still run; it records
        // the touch point, which click events do not carry.
        pdfView.setOnTouchListener((v, event) -> onPageTouched(event));
        // Set before setWords runs, so reloadAnnotations there loads this version and page.
        pdfView.setPage(getVersionId(), getPage());
        setDisplayMode(displayMode);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        long versionId = getVersionId();
        int page = getPage();
        // Read here on the main thread, so the background task touches no fragment state or
        // resources.
        String path = App.getStorage().getVersionFile(versionId).getPath();
        int width = getResources().getDisplayMetrics().widthPixels;
        LOADER.execute(() -> {
            PageData data = App.getDataManager().loadPageData(versionId, page);
            // Words are parsed on the loader thread, before the main thread uses them.
            data.parseWordsData();
            Document document = new Document();
            Bitmap image = null;
            // Open returning 0 counts as success; otherwise the image stays null, and the page
            // shows its words and marks without an image.
            if (document.Open(path, null) == 0) {
                // Rendered at the screen's width in pixels, for the page number the data manager
                // gives for this document page.
                image = document.renderPage(App.getDataManager().getFilePage(versionId, page), width);
                document.Close();
            }
            Bitmap rendered = image;
            MAIN.post(() -> onPageLoaded(data, rendered));
        });
    }

    private void onPageLoaded(PageData data, Bitmap image) {
        // The view was destroyed while loading, so the result is dropped.
        if (getView() == null) {
            return;
        }
        pageData = data;
        pdfView.setImageBitmap(image);
        pdfView.setWords(data.getWords());
        showSearchHits();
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
        // pageData is null when the load has not finished; the reader then gets the data through
        // onPageDataLoaded, since the page is resumed by then.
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

    /** A tap on a link follows it; elsewhere it shows or hides the reader's bars. */
    private void onPageTapped() {
        // Without page data no link is looked up; the point used is the last one recorded by
        // onPageTouched.
        LinkInfo link = pageData == null ? null : pdfView.linkAt(pageData.getLinks());
        if (link != null && getActivity() instanceof LinkListener) {
            ((LinkListener) getActivity()).onLinkClicked(link);
        } else if (getActivity() instanceof TapListener) {
            ((TapListener) getActivity()).onTap();
        }
    }

    /** A long press selects the word under the finger; dragging on extends the selection. */
    private boolean onPageLongPressed() {
        // The press point comes from the touch listener, which ran for the down event before the
        // long press fired.
        selectionAnchor = pdfView.wordAt(pdfView.touchX, pdfView.touchY);
        if (selectionAnchor < 0) {
            // No word under the finger: the press is not consumed and no selection starts.
            return false;
        }
        // Keeps the pager and other ancestors from taking the following drag as a swipe.
        pdfView.getParent().requestDisallowInterceptTouchEvent(true);
        selectWords(selectionAnchor, selectionAnchor);
        return true;
    }

    private boolean onPageTouched(MotionEvent event) {
        pdfView.touchX = event.getX();
        pdfView.touchY = event.getY();
        // Only a long press in progress is followed further.
        if (selectionAnchor < 0) {
            return false;
        }
        int word = pdfView.wordAt(event.getX(), event.getY());
        // Example: pressed on word 5 and dragged to word 2, the outline shows words 2 to 5; the
        // selection bar gets them only on release.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && word >= 0 && word != selectionAnchor) {
            selectionDrag = word;
            pdfView.setSelection(Math.min(word, selectionAnchor), Math.max(word, selectionAnchor));
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Without a drag, the long press has already selected the pressed word.
            if (selectionDrag >= 0) {
                selectWords(Math.min(selectionDrag, selectionAnchor), Math.max(selectionDrag, selectionAnchor));
            }
            selectionAnchor = selectionDrag = -1;
        }
        return false;
    }

    /**
     * Selects the page's words first to last (0-based) and shows the reader's selection bar for
     * them. A single word that a stored mark covers selects that mark.
     */
    public void selectWords(int first, int last) {
        // A single word inside a stored mark selects the whole mark that findMark returns.
        AnnotationItem mark = first == last ? pdfView.findMark(first) : null;
        if (mark != null) {
            int[] range = pdfView.findWords(mark);
            pdfView.setSelection(range[0], range[1]);
        } else {
            pdfView.setSelection(first, last);
            // A new, unstored item for the selected text, placed on this page as both its first
            // and last page.
            mark = new AnnotationItem(null, new AnnotationPlace(getPage(), getPage(), pdfView.getText(first, last)),
                    new AnnotationContent(), new ArrayList<>());
        }
        // Holds the pager still while the selection bar is open; the host must implement
        // ReaderHost for the cast below.
        userInputLock.setValue(true);
        ((ReaderHost) requireActivity()).getReaderCallbacks().selectAnnotation(mark);
    }

    /** Called by the reader once the page is the shown one. */
    public void onShown() {
        // Before the view exists there is nothing to refresh; hits and marks may have changed
        // while another page was shown.
        if (pdfView != null) {
            showSearchHits();
            pdfView.reloadAnnotations();
        }
    }

    /** Takes the words of the page that the reader's search finds as the page's hits, and draws it again. */
    public void showSearchHits() {
        // Empty when the data is not loaded or the host has no search.
        searchHits = pageData != null && getActivity() instanceof SearchHost
                ? ((SearchHost) getActivity()).getSearchController().findHits(pageData) : Collections.emptyList();
        if (pdfView != null) {
            pdfView.invalidate();
        }
    }

    /** The words marked as search hits. */
    public List<Word> getSearchHits() {
        return searchHits;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing the window's focus ends any selection and frees the lock.
        if (!hasFocus) {
            endSelection();
        }
    }

    /** 0 while the reader's bars are hidden; see DisplayMetricsUtil. */
    public void setDisplayMode(int mode) {
        displayMode = mode;
        // The seek bar is looked up in the activity; it is null before the fragment is attached.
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

    /**
     * Frees the lock even when there is no view yet.
     */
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
        // editor is set in onCreateView, so this is null until the view exists.
        return editor == null ? null : annotationController;
    }

    /** True while the page takes the touches (selecting or drawing), so the pager must not swipe. */
    public LiveData<Boolean> getUserInputLock() {
        return userInputLock;
    }

    public boolean isLocked() {
        return Boolean.TRUE.equals(userInputLock.getValue());
    }

    /**
     * The page's image, with the text selection and the stored marks drawn over it. The content
     * gives the page's words without their places, so they are laid out in reading order as the
     * pages set them (12 pt lines on a 300 pt wide page, 20 pt margins).
     */
    public static class PageView extends ImageView implements AnnotationEvents.Listener {
        /**
         * Indexed by the ordinal of the mark's colour, so the entries follow the order of that
         * enum's constants.
         */
        private static final int[] MARK_COLORS = {0x80FFEB3B, 0x804CAF50, 0x80F44336, 0x802196F3};
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * One box per word, at the same index as in words; layoutWords rebuilds them for new words
         * or a new size.
         */
        private final List<RectF> wordBounds = new ArrayList<>();
        private List<Word> words = Collections.emptyList();
        private List<AnnotationItem> marks = new ArrayList<>();
        private long versionId;
        private int page;
        private int selectionStart = -1;
        private int selectionEnd = -1;
        /**
         * The last touch point, written by the fragment's touch listener and read by the long
         * press and by linkAt.
         */
        private float touchX;
        private float touchY;

        public PageView(Context context, android.util.AttributeSet attrs) {
            super(context, attrs);
        }

        void setPage(long versionId, int page) {
            this.versionId = versionId;
            this.page = page;
        }

        /**
         * Before the view has a width, every box is empty at the origin and wordAt finds nothing;
         * onSizeChanged lays the words out again.
         */
        void setWords(List<Word> words) {
            this.words = words;
            layoutWords();
            reloadAnnotations();
        }

        void setSelection(int first, int last) {
            selectionStart = first;
            selectionEnd = last;
            invalidate();
        }

        public void clearSelection() {
            // Clears the View's selected state along with the word range.
            setSelected(false);
            setSelection(-1, -1);
        }

        /** Loads the page's marks from the store and draws the page again. */
        public void reloadAnnotations() {
            // Only the three text-mark types are loaded; setPage must have run first.
            marks = AnnotationStore.load(versionId, page, Annotation.AnnotationType.Mark,
                    Annotation.AnnotationType.Underline, Annotation.AnnotationType.Crossed);
            invalidate();
        }

        /** The stored marks of the page. */
        public List<AnnotationItem> getMarks() {
            return marks;
        }

        @Override
        public void onAnnotationsChanged(long versionId) {
            // Changes to other versions are ignored.
            if (versionId == this.versionId) {
                reloadAnnotations();
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Listens only while attached, so a detached page is not redrawn.
            AnnotationEvents.addListener(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            AnnotationEvents.removeListener(this);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            layoutWords();
        }

        /**
         * Example: at 600 px width one unit is 2 px, so text is 24 px, margins are 40 px and lines
         * are 28 px apart; a word that would pass 560 px starts the next line.
         */
        private void layoutWords() {
            wordBounds.clear();
            float unit = getWidth() / 300f;
            paint.setTextSize(12 * unit);
            paint.setStrokeWidth(unit);
            float x = 20 * unit;
            float y = 20 * unit;
            for (Word word : words) {
                float width = paint.measureText(word.getText());
                // A word that starts a line stays on it even when wider than the line, so an
                // over-wide word does not leave an empty line above it.
                if (x > 20 * unit && x + width > getWidth() - 20 * unit) {
                    x = 20 * unit;
                    y += 14 * unit;
                }
                // Boxes are one line step high, so the boxes of neighbouring lines touch and a
                // point between lines still hits a word.
                wordBounds.add(new RectF(x, y, x + width, y + 14 * unit));
                // The next word starts one space's width after this one.
                x += width + paint.measureText(" ");
            }
        }

        /** The index of the word at the point, or -1. */
        int wordAt(float x, float y) {
            // Linear scan; the first box holding the point wins.
            for (int i = 0; i < wordBounds.size(); i++) {
                if (wordBounds.get(i).contains(x, y)) {
                    return i;
                }
            }
            return -1;
        }

        /** The link whose area holds the last touch, or null. */
        LinkInfo linkAt(List<LinkInfo> links) {
            // The touch is turned into page units by dividing by the unit: at 600 px width, a
            // touch at 300,100 becomes 150,50.
            float unit = getWidth() / 300f;
            for (LinkInfo link : links) {
                if (link.contains(touchX / unit, touchY / unit)) {
                    return link;
                }
            }
            return null;
        }

        /** The words first to last, separated by spaces. */
        String getText(int first, int last) {
            List<String> texts = new ArrayList<>();
            // subList's end is exclusive, hence last + 1; first and last must lie within the
            // words.
            for (Word word : words.subList(first, last + 1)) {
                texts.add(word.getText());
            }
            return TextUtils.join(" ", texts);
        }

        /** The first and last word of the mark's text on the page, or null. */
        int[] findWords(AnnotationItem mark) {
            // The text is split on single spaces to count its words, then each window of that many
            // words is joined and compared. Example: "exit door" has 2 words, so words 0–1, then
            // 1–2 and so on are tried. The first match wins, so a text that occurs twice on the
            // page always maps to its first occurrence.
            String text = mark.getPlace().getAnnotatedText();
            int count = text.split(" ").length;
            for (int i = 0; i + count <= words.size(); i++) {
                if (text.equals(getText(i, i + count - 1))) {
                    return new int[] {i, i + count - 1};
                }
            }
            return null;
        }

        /** The stored mark that covers the word, or null. */
        AnnotationItem findMark(int word) {
            // Marks are checked in list order; the first one covering the word is returned.
            for (AnnotationItem mark : marks) {
                int[] range = findWords(mark);
                if (range != null && range[0] <= word && word <= range[1]) {
                    return mark;
                }
            }
            return null;
        }

        /** Marks fill their words with their colour, underlines and strike-throughs draw a line. */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (AnnotationItem mark : marks) {
                int[] range = findWords(mark);
                Annotation annotation = mark.getAnnotation();
                // A mark whose text is not found among the page's words is not drawn.
                if (range == null) {
                    continue;
                }
                for (int i = range[0]; i <= range[1]; i++) {
                    RectF bounds = wordBounds.get(i);
                    paint.setStyle(Paint.Style.FILL);
                    if (annotation.getType() == Annotation.AnnotationType.Mark) {
                        paint.setColor(MARK_COLORS[annotation.getColor().ordinal()]);
                        canvas.drawRect(bounds, paint);
                    } else {
                        paint.setColor(Color.RED);
                        // Underlines run along the box's bottom, crossings through its middle.
                        float y = annotation.getType() == Annotation.AnnotationType.Underline ? bounds.bottom : bounds.centerY();
                        canvas.drawLine(bounds.left, y, bounds.right, y, paint);
                    }
                }
            }
            // The selection is drawn after the marks, as outlines on top of them.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLUE);
            // With no selection the start is -1, so the loop does not run.
            for (int i = selectionStart; i >= 0 && i <= selectionEnd; i++) {
                canvas.drawRect(wordBounds.get(i), paint);
            }
        }
    }

    /** Edits the page's graphic annotations. */
    public class AnnotationController {

        /** The view over the page that draws its graphic annotations and edits them. */
        public GraphicAnnotationEditor getEditor() {
            return editor;
        }

        /** Whether taps on links move to other pages; while drawing, the editor takes the touches. */
        public void setNavigationEnabled(boolean enabled) {
            // Navigation off means editing on; this needs the editor, which exists only once the
            // view is created.
            editor.setEditing(!enabled);
        }
    }

    /** The reader, which keeps track of its attached and shown pages. */
    public interface FragmentListener {
        void onFragmentAttached(PDFFragment fragment);

        void onFragmentDetached(PDFFragment fragment);

        void onPageShown(PDFFragment fragment, PageData pageData);

        void onPageHidden(PDFFragment fragment);

        /**
         * Sent from onPageLoaded, only for the resumed page.
         */
        void onPageDataLoaded(PageData pageData);
    }

    /**
     * Gets taps that did not hit a link.
     */
    public interface TapListener {
        void onTap();
    }

    /**
     * Gets taps on a link; checked before TapListener.
     */
    public interface LinkListener {
        void onLinkClicked(LinkInfo linkInfo);
    }

    /** The screen that owns the search the page shows hits of. */
    public interface SearchHost {
        SearchController getSearchController();
    }

    /** The screen that starts searches for text selected on a page and shows its selection bar. */
    public interface ReaderHost {
        SearchCallback getSearchCallback();

        ReaderCallbacks getReaderCallbacks();
    }

    /** The library screen's side of the pages. */
    public interface Listener {
    }
}
