/*
 * Asks the print shop for the price of a printed copy of a version, or places an order for one.
 * Each request runs on its own new thread and goes through send, which posts the version id with
 * RequestBuilder. A failure or an error answer is reported by send itself, and it then returns
 * null. A good answer is unpacked by the caller and given to the listeners. The registered
 * listeners live in a shared list that any thread may change, and targets takes a copy of that
 * list for each delivery.
 */
package unnamed;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The print shop's server: the price of a printed copy of a version, and an order that answers
 * with the URL of the shop's checkout page. Answers reach the listeners on any thread.
 */
public class PrintApi {

    public interface PrintListener {
        void onFailure(long versionId, ErrorInfo failure);

        void onUrl(long versionId, String url);

        void onErrorDetails(long versionId, String message, String title);

        void onPrice(long versionId, double price, String currency, String unit);
    }

    /**
     * Copy-on-write, because listeners may be added or removed on one thread while worker threads
     * read the list.
     */
    private final List<PrintListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(PrintListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PrintListener listener) {
        listeners.remove(listener);
    }

    /**
     * Asks for the price of a printed copy; the answer goes to the added listeners and to the
     * given one, which may be null.
     */
    public void fetchVersion(long versionId, PrintListener listener) {
        // A new thread per call: two requests for the same version run side by side, and their
        // answers may arrive in either order.
        new Thread(() -> {
            JsonObject answer = send("price", versionId, listener);
            if (answer != null) {
                for (PrintListener l : targets(listener)) {
                    // A good answer is expected to carry price, currency and unit.
                    l.onPrice(versionId, answer.get("price").getAsDouble(), answer.get("currency").getAsString(),
                            answer.get("unit").getAsString());
                }
            }
        }, "print-price").start();
    }

    /**
     * Orders a printed copy; the checkout URL goes to the added listeners and to the given one,
     * which may be null.
     */
    public void orderVersion(long versionId, PrintListener listener) {
        new Thread(() -> {
            JsonObject answer = send("order", versionId, listener);
            if (answer != null) {
                for (PrintListener l : targets(listener)) {
                    l.onUrl(versionId, answer.get("url").getAsString());
                }
            }
        }, "print-order").start();
    }

    /**
     * Sends the request; a failure or the print shop's error details go to the listeners, and
     * then the answer is null.
     */
    private JsonObject send(String action, long versionId, PrintListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("versionId", versionId);
        try {
            JsonObject answer = RequestBuilder.send("printshop", action, body);
            // An answer with errorMessage is an error from the shop even though the request itself
            // went through; errorTitle is then expected as well.
            if (!answer.has("errorMessage")) {
                return answer;
            }
            for (PrintListener l : targets(listener)) {
                l.onErrorDetails(versionId, answer.get("errorMessage").getAsString(), answer.get("errorTitle").getAsString());
            }
        } catch (ErrorInfo failure) {
            for (PrintListener l : targets(listener)) {
                l.onFailure(versionId, failure);
            }
        }
        return null;
    }

    /**
     * Copies the added listeners and appends the per-call one last. A listener that was both added
     * and passed in is told twice.
     */
    private List<PrintListener> targets(PrintListener listener) {
        List<PrintListener> targets = new ArrayList<>(listeners);
        if (listener != null) {
            targets.add(listener);
        }
        return targets;
    }
}
