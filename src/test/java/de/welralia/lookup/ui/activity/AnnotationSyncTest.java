/*
 * Records every sync state through a listener and checks two annotation syncs. The sync started by
 * signing in shows a progress overlay on the library while a sync session id exists. It sends
 * local changes, drops the locally deleted annotation and stores the server's annotation. A sync
 * that fails on a bad token keeps the local change flagged until a later sync with the right token
 * sends it. The listener holds the sync in ANNOTATIONS_SYNCING until release is counted down,
 * which is how the first test gets to see the overlay.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.AnnotationPlace;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import unnamed.AnnotationItem;
import unnamed.AnnotationStore;
import unnamed.AnnotationTracker;
import unnamed.SyncState;
import unnamed.SyncStateListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Signing in syncs the annotations with the stand-in, under the sync overlay. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationSyncTest extends AppTestCase {
    private static final String EMAIL = "sync@example.org";

    /**
     * Written by the listener and read inside waitFor conditions, so a concurrent list is used.
     */
    private final List<SyncState.State> states = new CopyOnWriteArrayList<>();
    /**
     * A sync waits on it once it is syncing, until the test has looked at the screen. The listener
     * is added after the library's, which shows the overlay.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Records each state, and on ANNOTATIONS_SYNCING holds the notifying thread for up to 60
     * seconds until release is counted down; an interrupt restores the thread's flag and lets the
     * sync go on.
     */
    private final SyncStateListener<SyncState> listener = state -> {
        states.add(state.getState());
        try {
            if (state.getState() == SyncState.State.ANNOTATIONS_SYNCING) release.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };

    @After
    public void stopListening() {
        // Counts down first, so a sync still held in the listener is freed before the listener is
        // removed.
        release.countDown();
        App.getServices().getSyncState().removeListener(listener);
    }

    /**
     * Adds a single-page Mark on version 2001 with a text note, which may be null.
     */
    private static AnnotationItem mark(int page, String text, String note) {
        AnnotationContent content = new AnnotationContent();
        content.setType(AnnotationContent.ContentType.Text);
        content.setNote(note);
        return AnnotationStore.add(new Annotation(2001, Annotation.AnnotationType.Mark, page, page),
                new AnnotationPlace(page, page, text), content);
    }

    /**
     * Returns null when no row has the uuid, as after a deletion has been synced.
     */
    private static Annotation stored(String uuid) {
        List<Annotation> found = App.getDatabase().query(Annotation.class, "uuid = ?", uuid);
        return found.isEmpty() ? null : found.get(0);
    }

    private void syncAndWait() throws InterruptedException {
        // States are cleared first, so an IDLE from an earlier sync cannot end the wait early.
        states.clear();
        App.getAccounts().syncAnnotations();
        waitFor(() -> states.contains(SyncState.State.IDLE));
    }

    @Test
    public void signingInSendsTheLocalChangesAndTakesTheServersUnderTheOverlay() throws Exception {
        LibraryActivity library = startLibrary();
        App.getServices().getSyncState().addListener(listener);
        // Local changes: one new annotation to send, and one deleted locally before any sync.
        String kept = mark(1, "exit sign", "check monthly").getAnnotation().getUuid();
        String gone = mark(2, "door", null).getAnnotation().getUuid();
        AnnotationTracker.delete(gone);
        // The server already holds an annotation for the account on page 3, made elsewhere, which
        // the sync must take in.
        server.putAnnotation(EMAIL, JsonParser.parseString("{annotation: {uuid: 'tablet', versionId: 2001, startPage: 3, "
                + "endPage: 3, type: 'Underline', isChanged: true}, place: {annotationUuid: 'tablet', startPage: 3, "
                + "endPage: 3, annotatedText: 'hydrant'}, contents: [{uuid: 'n1', annotationUuid: 'tablet', type: 'Text', "
                + "note: 'from the tablet'}]}").getAsJsonObject());

        signIn(EMAIL, "secret1");
        TextView stage = library.findViewById(R.id.progress_stage);
        // The overlay and the session id are checked while the listener still holds the sync.
        waitFor(stage::isShown);
        assertEquals(library.getString(R.string.annotations_sync_in_progress), stage.getText().toString());
        assertNotNull(App.getAnnotationService().getSessionId());
        // Releasing the sync lets it finish; the overlay hides and the session id is cleared.
        release.countDown();
        waitFor(() -> !stage.isShown());
        assertNull(App.getAnnotationService().getSessionId());

        // The server now holds its own annotation and the sent one but not the deleted one;
        // locally the deleted row is gone and the kept one is no longer flagged changed.
        assertEquals(Set.of("tablet", kept), server.getAnnotations(EMAIL).keySet());
        JsonObject sent = server.getAnnotations(EMAIL).get(kept);
        assertEquals("exit sign", sent.getAsJsonObject("place").get("annotatedText").getAsString());
        assertEquals("check monthly", sent.getAsJsonArray("contents").get(0).getAsJsonObject().get("note").getAsString());
        assertNull(stored(gone));
        assertFalse(stored(kept).isChanged());
        // The server's annotation is stored for page 3 with its place and note, and is not flagged
        // to be sent back.
        AnnotationItem taken = AnnotationStore.load(2001, 3).get(0);
        assertEquals("tablet", taken.getAnnotation().getUuid());
        assertFalse(taken.getAnnotation().isChanged());
        assertEquals("hydrant", taken.getPlace().getAnnotatedText());
        assertEquals("from the tablet", taken.getContent().getNote());
    }

    @Test
    public void aFailedSyncKeepsTheChangesForTheNext() throws Exception {
        // Released up front, so no sync in this test is held.
        release.countDown();
        startLibrary();
        App.getServices().getSyncState().addListener(listener);
        signIn(EMAIL, "secret1");
        // Waits for the sign-in sync to finish before the token is swapped.
        waitFor(() -> states.contains(SyncState.State.IDLE));
        String token = App.getSession().getToken();
        AnnotationItem item = mark(1, "exit sign", null);

        // With an invalid token the sync fails, so the annotation stays flagged and nothing
        // reaches the server.
        App.getSession().setToken("expired");
        syncAndWait();
        assertTrue(stored(item.getAnnotation().getUuid()).isChanged());
        assertTrue(server.getAnnotations(EMAIL).isEmpty());

        // Restoring the saved token lets the next sync send the annotation and clear its flag.
        App.getSession().setToken(token);
        syncAndWait();
        assertFalse(stored(item.getAnnotation().getUuid()).isChanged());
        assertEquals(Set.of(item.getAnnotation().getUuid()), server.getAnnotations(EMAIL).keySet());
    }
}
