/*
 * The shared base for Robolectric tests that drive the real activities. Before each test a fresh
 * BackendServer starts and its base URL overrides the app's server. Helpers then start the
 * library, store owned downloads, open the reader and wait by idling the main looper. After each
 * test, teardown destroys the reader, then the library, stops the server and clears the static
 * AnnotationEvents listeners. Most helpers expect startLibrary to have run first, because they
 * read controller or App.getLibrary().
 */
package de.welralia.lookup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.google.gson.Gson;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.AnnotationPlace;
import com.softproduct.mylbw.model.Version;

import backend.BackendServer;
import de.welralia.lookup.ui.activity.LibraryActivity;
import de.welralia.lookup.ui.activity.administration.AdministrationActivity;
import de.welralia.lookup.ui.activity.ReaderActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Accounts;
import unnamed.AnnotationItem;
import unnamed.AnnotationStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app as a user would: the backend stand-in on 127.0.0.1 as the
 * app's server, the library started through its activity, and waits on the main looper.
 */
public abstract class AppTestCase {
    /**
     * startLibrary returns only once all of these titles are shown, and subclasses find library
     * items by them.
     */
    protected static final List<String> TITLES = List.of("Fire Safety Handbook for Public Buildings",
            "Building Code Commentary", "Quarterly Review of Fire Prevention");

    /**
     * JUnit builds one instance per test method, so each test gets its own server.
     */
    protected final BackendServer server = new BackendServer();
    /**
     * Set by startLibrary and startReader. Teardown destroys only the controllers that were set.
     */
    protected ActivityController<LibraryActivity> controller;
    protected ActivityController<ReaderActivity> reader;

    @Before
    public void startServer() throws Exception {
        server.start();
        // The override is set before any activity is built, so the app's first request already
        // goes to this server.
        App.getSettings().setServerOverride(server.getBaseUrl());
    }

    @After
    public void stopServer() throws Exception {
        // The reader and the library are destroyed before the server stops, so no screen is still
        // running when the server goes away.
        if (reader != null) reader.pause().stop().destroy();
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        // Screens a test leaves running stay listening across tests, as the list is static.
        java.lang.reflect.Field listeners = unnamed.AnnotationEvents.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((java.util.List<?>) listeners.get(null)).clear();
    }

    /** Starts the library and waits until it lists the server's catalog. */
    protected LibraryActivity startLibrary() throws InterruptedException {
        // setup() runs create, start and resume and makes the activity visible.
        controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.activity_library_grid);
        // The check reads rows on screen, not the adapter, so the rows must be laid out and shown.
        waitFor(() -> shownTitles(list).containsAll(TITLES));
        return controller.get();
    }

    /** Stores an annotation over the text of its pages, with a text note unless note is null. */
    protected static AnnotationItem storeAnnotation(Annotation annotation, String text, String note) {
        // With a null note the content stays null and the annotation is stored without content.
        AnnotationContent content = null;
        if (note != null) {
            content = new AnnotationContent();
            content.setType(AnnotationContent.ContentType.Text);
            content.setNote(note);
        }
        // The place spans the annotation's start page to its end page and carries the given text.
        return AnnotationStore.add(annotation,
                new AnnotationPlace(annotation.getStartPage(), annotation.getEndPage(), text), content);
    }

    /** Starts the library, puts the version there as an owned download and opens it in the reader. */
    protected ReaderActivity openOwnedReader(long versionId) throws Exception {
        // The library must run first, because putOwnedDownload calls
        // App.getLibrary().updateVersion, and openReader then reuses controller.
        startLibrary();
        putOwnedDownload(versionId);
        return openReader(versionId);
    }

    /**
     * Opens the reader as a tap on the cover of the version's document in the library does (the
     * library is started if it is not), and waits until the shown page's data is loaded. The
     * version must be the document's newest readable download, e.g. startLibrary() and then
     * putOwnedDownload.
     */
    protected ReaderActivity openReader(long versionId) throws InterruptedException {
        // Reuses the running library. Only when controller is null does it start one and wait for
        // the catalog.
        LibraryActivity library = controller != null ? controller.get() : startLibrary();
        Version version = App.getLibrary().getVersion(versionId);
        // Laying the grid out first makes its item views exist for itemView to find.
        layout(library.findViewById(R.id.activity_library_grid));
        // Clears activities that were started earlier, so the wait below sees only the one this
        // click starts.
        shadowOf(library).clearNextStartedActivities();
        // itemView returns null when the title is not on screen, and this chain then throws
        // NullPointerException.
        itemView(library, App.getLibrary().getDocument(version.getDocumentId()).getTitle())
                .findViewById(R.id.grid_item_library_document_cover).performClick();
        // peek leaves the intent queued and getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(library).peekNextStartedActivity() != null);
        return startReader(shadowOf(library).getNextStartedActivity());
    }

    /** The administration screen that the reader's admin button starts, on its annotations tab. */
    protected static ActivityController<AdministrationActivity> openAnnotationsTab(ReaderActivity reader) {
        // The admin button only records an intent for result. That intent is handed to a new
        // AdministrationActivity built here.
        reader.getActionBar().getCustomView().findViewById(R.id.actionbar_reader_admin).performClick();
        ActivityController<AdministrationActivity> admin = Robolectric.buildActivity(AdministrationActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup();
        admin.get().findViewById(R.id.administration_annotations).performClick();
        // Idling runs the tab switch that the click posted before the controller is returned.
        idle();
        return admin;
    }

    /**
     * Starts the reader with an intent that the app started (closing a reader started before), and
     * waits for its shown page's data.
     */
    protected ReaderActivity startReader(Intent intent) throws InterruptedException {
        // Only one reader runs at a time: the earlier one is destroyed before the field is
        // replaced.
        if (reader != null) reader.pause().stop().destroy();
        reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        // Both checks are needed, because the fragment exists before its page data has loaded.
        waitFor(() -> reader.get().getCurrentFragment() != null
                && reader.get().getCurrentFragment().getPageData() != null);
        return reader.get();
    }

    /**
     * Runs the main looper until the condition holds, for up to a minute as a busy machine may
     * need; background calls deliver there.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Sets a deadline one minute ahead. A condition that is already true returns after the
        // first idle, with no sleep.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            // Checked only after the condition, so a condition that becomes true in the last round
            // still passes. Past the deadline the test fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static void idle() {
        // Runs the tasks queued on the main looper, which is where background calls deliver their
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the library items on the screen, in order. */
    public static List<String> shownTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_library_document_title);
            // Rows without the title view are skipped, and so are hidden titles.
            if (title != null && title.isShown()) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** The library item view whose title is the given one, or null. */
    public static View itemView(Activity library, String title) {
        RecyclerView list = library.findViewById(R.id.activity_library_grid);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.item_library_document_title);
            // Unlike shownTitles, this does not check visibility. The first matching row wins, and
            // title must not be null.
            if (shown != null && title.equals(shown.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Measures and lays out the view's window again, as a frame would. */
    public static void layout(View view) {
        View root = view.getRootView();
        // Measures exactly at the root's current size and lays it out at its current bounds, so
        // only the children's layout changes.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    /** A tap on the reader's shown page at the point, in the page's points (300 wide, from its top left). */
    public static void tapPage(ReaderActivity reader, float x, float y) {
        View page = reader.getCurrentFragment().getPdfView();
        // unit is pixels per page point. For example, a 900-pixel-wide view gives 3, so
        // tapPage(reader, 100, 50) taps at pixels 300 and 150.
        float unit = page.getWidth() / 300f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up at the same spot, both with time 0, form a tap.
            page.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * unit, y * unit, 0));
        }
        idle();
    }

    /** Puts the version's given fields into the store, as a read right or a finished download would. */
    public static void store(String json, String... columns) {
        // Only the fields named in json are set. columns limits the write to those store columns,
        // for example is_owner and is_downloaded.
        Version version = new Gson().fromJson(json, Version.class);
        App.getDatabase().saveFields(version, columns);
        // The library then rereads the version, and idle delivers the events that follow.
        App.getLibrary().updateVersion(version.getVersionId());
        idle();
    }

    public static Version stored(long versionId) {
        // get(0) throws IndexOutOfBoundsException when no stored row has that version id.
        return App.getDatabase().query(Version.class, "version_id = ?", versionId).get(0);
    }

    /**
     * What a user with a read right has after downloading: the version owned and downloaded in
     * the store, its PDF and content (the stand-in's files) in the app's storage.
     */
    public static void putOwnedDownload(long versionId) throws IOException {
        for (String suffix : new String[] {".pdf", ".json"}) {
            // The .pdf goes to the version file and the .json to the content file. The parent
            // directory is created first.
            File file = suffix.equals(".pdf") ? App.getStorage().getVersionFile(versionId)
                    : App.getStorage().getVersionContentFile(versionId);
            file.getParentFile().mkdirs();
            // Reads /backend/files/version-<id>.pdf or .json from the test classpath. A missing
            // resource leaves in null, and Files.copy then throws.
            try (InputStream in = BackendServer.class.getResourceAsStream("/backend/files/version-" + versionId + suffix)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The files are copied before the flags are stored, so when the library hears of the
        // download its files already exist.
        store("{versionId: " + versionId + ", isOwner: true, isDownloaded: true}", "is_owner", "is_downloaded");
    }

    /** Registers the reader and signs it in through the app's accounts service. */
    public static void signIn(String email, String password) throws InterruptedException {
        App.getAccounts().registerReader(email, password);
        // Registration counts as finished once no pending registration credentials remain for the
        // reader. Login starts only after that.
        waitFor(() -> App.getAccounts().findCredentials(Accounts.Credentials.Action.REGISTRATION,
                Accounts.Credentials.Target.READER) == null);
        App.getAccounts().loginReader(email, password);
        waitFor(() -> App.getReaderAccount().isLoggedIn());
    }

    /** The dialog on the screen, or null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that was already dismissed, so isShowing filters it
        // out.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The first shown view under root whose text is the given one, or null. */
    public static View findText(View root, String text) {
        // Hidden subtrees are skipped whole, and the search is depth-first in child order.
        if (!root.isShown()) return null;
        // contentEquals compares against any CharSequence, so styled text matches by its
        // characters.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
