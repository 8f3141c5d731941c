/*
 * Holds the login providers the server offers and the readers' accounts page, both loaded once on
 * demand, and passes reader events on to registered listeners. The first getReaderProviders call
 * starts a background thread that asks the server through RequestBuilder.send. The answer is
 * applied on the main thread, which then tells every listener through onProvidersChanged. A failed
 * request leaves the old values in place and lets the next call ask again.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.softproduct.mylbw.model.ReaderProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader sign-in service: the login providers it offers and the listeners of its events.
 */
public class ReaderService {
    /**
     * Copy-on-write, so a listener may add or remove listeners while it is being notified.
     */
    private final List<ReaderCallbacks.Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Empty until the server answers, and then replaced as a whole; this class never changes the
     * list in place.
     */
    private List<ReaderProvider> providers = new ArrayList<>();
    private String accountsPage;
    /**
     * Set before the thread starts, so calls made while a request is out start no second one;
     * cleared on failure so that the next call retries.
     */
    private boolean providersRequested;

    /**
     * The OpenID providers offered by the server, as far as known: the first call asks the server,
     * whose answer replaces the list and goes to onProvidersChanged.
     */
    public List<ReaderProvider> getReaderProviders() {
        if (!providersRequested) {
            providersRequested = true;
            new Thread(this::fetchProviders, "reader-providers").start();
        }
        return providers;
    }

    /** The readers' accounts web page that the server names, or null. */
    public String getAccountsPage() {
        return accountsPage;
    }

    private void fetchProviders() {
        try {
            JsonObject answer = RequestBuilder.send("reader", "providers", null);
            // The fields are set and the listeners called on the main thread, so listeners always
            // hear onProvidersChanged there.
            new Handler(Looper.getMainLooper()).post(() -> {
                providers = Arrays.asList(RequestBuilder.GSON.fromJson(answer.get("providers"), ReaderProvider[].class));
                accountsPage = answer.get("accountsPage").getAsString();
                for (ReaderCallbacks.Listener listener : listeners) {
                    listener.onProvidersChanged();
                }
            });
        } catch (ErrorInfo e) {
            providersRequested = false;
        }
    }

    public void addListener(ReaderCallbacks.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(ReaderCallbacks.Listener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners that a reader registered. */
    public void notifyAccountCreated(String login, String password, String provider) {
        for (ReaderCallbacks.Listener listener : listeners) {
            listener.onAccountCreated(login, password, provider);
        }
    }
}
