/*
 * Drives the download controls of single library items and checks the files and stored version
 * flags they leave behind. view() lays the list out before every lookup, because items are bound
 * again as download state changes. Downloads write a version file and a content file under
 * App.getStorage(), and assertDownloaded compares both byte for byte with the server's resources.
 * The server can hold files after a set byte count, so a test can catch a download midway, cancel
 * it and release the rest.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Version;

import backend.BackendServer;
import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import unnamed.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Downloads from the library item: the trial with progress, cancel and reload, the full version
 * only with a read right, delete with confirmation; the desk button; and open.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryDownloadTest extends AppTestCase {
    /** Its version 2003 has a trial; version 2004 of the journal has none. */
    private static final String CODE = "Building Code Commentary";
    private static final String JOURNAL = "Quarterly Review of Fire Prevention";

    /**
     * Assigned at the start of each test; view() and loadTrial read it, so neither may run before
     * it is set.
     */
    private LibraryActivity activity;

    /**
     * itemView finds the item for a title in the freshly laid-out list, and the child with the
     * given id is taken from that item.
     */
    private View view(String title, int id) {
        layout(activity.findViewById(R.id.activity_library_grid));
        return itemView(activity, title).findViewById(id);
    }

    private static void assertDownloaded(long versionId, String served) throws Exception {
        // The PDF must equal the named server file exactly, and the content file must equal the
        // JSON of the same base name, e.g. version-2003-trial.pdf pairs with
        // version-2003-trial.json.
        byte[] expected = BackendServer.class.getResourceAsStream("/backend/files/" + served).readAllBytes();
        assertArrayEquals(expected, Files.readAllBytes(App.getStorage().getVersionFile(versionId).toPath()));
        byte[] content = BackendServer.class.getResourceAsStream("/backend/files/" + served.replace(".pdf", ".json")).readAllBytes();
        assertArrayEquals(content, Files.readAllBytes(App.getStorage().getVersionContentFile(versionId).toPath()));
    }

    /**
     * Starts the trial download of the commentary and returns only once the item's marker is
     * shown, which the tests use as the sign of a finished download.
     */
    private void loadTrial() throws InterruptedException {
        view(CODE, R.id.grid_item_library_trial_download).performClick();
        waitFor(() -> view(CODE, R.id.item_library_document_marker).isShown());
    }

    @Test
    public void trialDownloadShowsProgressStopsOnCancelAndReloadContinuesItToTheTrialMarker() throws Exception {
        activity = startLibrary();
        // File responses stop after 300 bytes, so the download stays running on a partial file the
        // test can watch.
        server.holdFiles(300);
        view(CODE, R.id.grid_item_library_trial_download).performClick();
        File file = App.getStorage().getVersionFile(2003);
        // A length of exactly 300 shows the client wrote everything the server sent before its
        // hold.
        waitFor(() -> file.length() == 300);
        waitFor(() -> view(CODE, R.id.grid_item_library_progress_label).isShown());
        assertTrue(view(CODE, R.id.grid_item_library_progress).isShown());
        assertTrue(stored(2003).isDownloading());
        // The info screen is opened mid-download to check that it also shows progress for the
        // running task.
        view(CODE, R.id.grid_item_library_info).performClick();
        DocumentInfoActivity info = Robolectric.buildActivity(DocumentInfoActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(info.findViewById(R.id.document_info_progress_container).isShown());

        view(CODE, R.id.grid_item_library_cancel).performClick();
        // The task is polled until it reports cancelled, so the server is released only after the
        // cancel has taken effect.
        waitFor(() -> App.getDownloadManager().getTask(2003).isCancelled());
        // The rest of the file arrives, but the stopped download keeps none of it.
        server.releaseFiles();
        waitFor(() -> view(CODE, R.id.grid_item_library_reload).isShown());
        assertEquals(DownloadTask.DownloadState.NOT_RUNNING, App.getDownloadManager().getTask(2003).getState());
        assertFalse(stored(2003).isDownloaded());
        // The file keeps exactly its first 300 bytes: what arrived after the release was not
        // appended, and the partial file was not deleted either.
        assertEquals(300, file.length());

        // Reload starts again from the stopped state and runs to the finished trial with its
        // marker.
        view(CODE, R.id.grid_item_library_reload).performClick();
        waitFor(() -> view(CODE, R.id.item_library_document_marker).isShown());
        assertEquals(activity.getString(R.string.library_marker_trial),
                ((TextView) view(CODE, R.id.item_library_document_marker)).getText().toString());
        assertFalse(view(CODE, R.id.grid_item_library_progress_container).isShown());
        assertFalse(stored(2003).isDownloading());
        assertEquals(2, stored(2003).getPagesDownloaded());
        // The trial, not the full version: there is no read right.
        assertDownloaded(2003, "version-2003-trial.pdf");
    }

    @Test
    public void fullDownloadOnlyWithAReadRight() throws Exception {
        activity = startLibrary();
        // Without a read right the load button is hidden, and a download started directly through
        // the sync manager leaves neither a running flag nor a file.
        assertFalse(view(JOURNAL, R.id.grid_item_library_load).isShown());
        App.getSyncManager().startDownload(2004);
        assertFalse(stored(2004).isDownloading());
        assertFalse(App.getStorage().getVersionFile(2004).exists());
        // Open without a read right: document info, with the missing read rights notice.
        view(JOURNAL, R.id.grid_item_library_document_cover).performClick();
        DocumentInfoActivity info = Robolectric.buildActivity(DocumentInfoActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(info.findViewById(R.id.document_missing_read_rights_notifier).isShown());

        // Storing isOwner for version 2004 grants the read right; the load button appears only
        // after the item is bound again, hence the wait.
        store("{versionId: 2004, isOwner: true}", "is_owner");
        waitFor(() -> view(JOURNAL, R.id.grid_item_library_load).isShown());
        view(JOURNAL, R.id.grid_item_library_load).performClick();
        // The desk button showing marks the finished full download, and a full version shows no
        // marker.
        waitFor(() -> view(JOURNAL, R.id.grid_item_library_on_desk).isShown());
        assertFalse(view(JOURNAL, R.id.item_library_document_marker).isShown());
        assertTrue(stored(2004).isDownloaded());
        assertEquals(2, stored(2004).getPagesDownloaded());
        assertDownloaded(2004, "version-2004.pdf");
    }

    @Test
    public void deleteAsksThenRemovesTheFiles() throws Exception {
        activity = startLibrary();
        loadTrial();
        // The click only asks: the file is still there until the dialog's positive button is
        // pressed.
        view(CODE, R.id.grid_item_library_delete).performClick();
        assertTrue(App.getStorage().getVersionFile(2003).exists());
        shownDialog().findViewById(R.id.dialog_alert_positive).performClick();

        // After deletion the item is back in its first state, offering the trial download again.
        waitFor(() -> view(CODE, R.id.grid_item_library_trial_download).isShown());
        assertFalse(view(CODE, R.id.item_library_document_marker).isShown());
        assertFalse(App.getStorage().getVersionFile(2003).exists());
        assertFalse(stored(2003).isDownloaded());
    }

    @Test
    public void deskButtonPutsOnAndTakesOffTheDesk() throws Exception {
        activity = startLibrary();
        loadTrial();
        // A freshly loaded version starts off the desk; each click flips both the button's
        // selected state and the stored flag, and the state is waited for because it changes after
        // the click returns.
        assertFalse(view(CODE, R.id.grid_item_library_on_desk).isSelected());

        view(CODE, R.id.grid_item_library_on_desk).performClick();
        waitFor(() -> view(CODE, R.id.grid_item_library_on_desk).isSelected());
        assertTrue(stored(2003).isOnDesk());

        view(CODE, R.id.grid_item_library_on_desk).performClick();
        waitFor(() -> !view(CODE, R.id.grid_item_library_on_desk).isSelected());
        assertFalse(stored(2003).isOnDesk());
    }

    @Test
    public void coverOpensTheReaderOnADownloadedVersionElseTheDocumentInfo() throws Exception {
        activity = startLibrary();
        // Before any download the cover opens document info; after the trial loads it opens the
        // reader with version 2003 in EXTRA_VERSION_ID, where -1 is only the default read back
        // when the extra is absent.
        view(CODE, R.id.grid_item_library_document_cover).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentInfoActivity.class.getName(), info.getComponent().getClassName());

        loadTrial();
        view(CODE, R.id.grid_item_library_document_cover).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(2003, reader.getLongExtra("EXTRA_VERSION_ID", -1));
    }
}
