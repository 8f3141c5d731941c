package unnamed;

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
        // TODO(print): request the price from the server and report onPrice or an error.
    }

    /**
     * Orders a printed copy; the checkout URL goes to the added listeners and to the given one,
     * which may be null.
     */
    public void orderVersion(long versionId, PrintListener listener) {
        // TODO(print): send the order to the server and report onUrl or an error.
    }
}
