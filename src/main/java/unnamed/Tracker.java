/*
 * Stores usage events in the database as they happen and sends the whole queue to the statistics
 * endpoint when flush is called. Sending runs on a single daemon thread. Events are removed only
 * after a successful request, so a failed send leaves them for the next flush.
 */
package unnamed;

import android.util.Log;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.welralia.lookup.App;

/**
 * Collects usage events and sends them in one go.
 */
public class Tracker {
    private static final String TAG = "Tracker";
    private static final Tracker INSTANCE = new Tracker();

    /** One flush at a time, so an event never goes out in two sends. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "tracker");
        thread.setDaemon(true);
        return thread;
    });

    /** A usage event, kept in the store's queue until a flush has sent it. */
    public static class Event {
        long id;
        String type;
        long versionId;
        Boolean isTrial;
        Integer page;
        String url;
        /**
         * Set by the full constructor, so it records when the event happened, not when it was
         * sent.
         */
        long loggedAt;

        public Event() {
        }

        public Event(String type, long versionId, Boolean isTrial, Integer page, String url) {
            this.type = type;
            this.versionId = versionId;
            this.isTrial = isTrial;
            this.page = page;
            this.url = url;
            this.loggedAt = System.currentTimeMillis();
        }
    }

    public static Tracker getInstance() {
        return INSTANCE;
    }

    /** Queues the event in the store, where it survives a restart until it is sent. */
    public void track(Event event) {
        App.getDatabase().addUsageEvent(event);
    }

    /** Sends the events collected so far. */
    public void flush() {
        // The database, server address and token are read on the calling thread, and the worker
        // uses these captured values.
        Database database = App.getDatabase();
        String server = App.getSettings().getServerUrl();
        String token = App.getSession().getToken();
        sender.execute(() -> {
            // Takes every queued event, oldest id first, so the last one sent has the highest id.
            List<Event> events = database.query(Event.class, "TRUE ORDER BY id");
            // An empty queue sends no request.
            if (events.isEmpty()) {
                return;
            }
            JsonObject body = new JsonObject();
            body.add("events", RequestBuilder.GSON.toJsonTree(events));
            RequestBuilder request = new RequestBuilder(server);
            request.setPath("statistics");
            request.setAction("usage");
            request.setBody(body);
            try {
                request.send(token);
                // Events queued while sending have higher ids and wait for the next flush.
                database.deleteUsageEvents(events.get(events.size() - 1).id);
            } catch (ErrorInfo e) {
                // On failure nothing is deleted and the error is only logged, so all these events
                // are sent again next time.
                Log.w(TAG, "usage events kept for the next flush: " + e.getMessage());
            }
        });
    }
}
