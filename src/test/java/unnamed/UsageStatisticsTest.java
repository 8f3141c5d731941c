/*
 * Drives the app end to end through the AppTestCase helpers: a reader opened on an owned document
 * logs usage events, the library is then started once with the fake server down and once with it
 * up, and the test reads what the server received and what is left in the Tracker.Event table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.activity.LibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Reading events are queued in the store and sent to the server's usage log when the library
 * starts, each once; a failed send keeps them for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageStatisticsTest extends AppTestCase {

    @Test
    public void theLibrarysStartSendsTheQueuedEventsOnceAndAFailedSendKeepsThem() throws Exception {
        // The reader logs its opening and the web link tapped on its first page.
        tapPage(openOwnedReader(2002), 150, 127);

        // The server is unreachable at the next start.
        reader.pause().stop().destroy();
        reader = null;
        controller.pause().stop().destroy();
        server.stop();
        // This library start happens while the server is stopped, so its send fails and the events
        // must stay queued.
        Robolectric.buildActivity(LibraryActivity.class).setup().pause().stop().destroy();
        server.start();
        App.getSettings().setServerOverride(server.getBaseUrl());

        startLibrary();
        // Waits until the server holds at least the two events and no Tracker.Event rows remain,
        // meaning the send went through and the sent events were removed from the queue.
        waitFor(() -> server.getUsageEvents().size() >= 2
                && App.getDatabase().query(Tracker.Event.class, "TRUE").isEmpty());
        List<JsonObject> events = server.getUsageEvents();
        // Events arrive in logging order: the opening of version 2002 as not a trial, then the
        // link tapped on page 1.
        assertEquals("documentOpened", events.get(0).get("type").getAsString());
        assertEquals(2002, events.get(0).get("versionId").getAsLong());
        assertFalse(events.get(0).get("isTrial").getAsBoolean());
        assertEquals("goToUrl", events.get(1).get("type").getAsString());
        assertEquals(1, events.get(1).get("page").getAsInt());
        assertEquals("https://example.org/fire-safety", events.get(1).get("url").getAsString());

        // The next start sends only what was logged since.
        controller.pause().stop().destroy();
        App.getUsageLogger().logDocumentOpened(2003, true); // as the reader logs a trial opened
        startLibrary();
        waitFor(() -> server.getUsageEvents().size() >= 3);
        // Exactly three in all, so the two earlier events were not sent a second time.
        assertEquals(3, server.getUsageEvents().size());
        assertEquals(2003, server.getUsageEvents().get(2).get("versionId").getAsLong());
    }
}
