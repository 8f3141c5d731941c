package unnamed;

import com.softproduct.mylbw.model.ReaderProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader sign-in service: the login providers it offers and the listeners of its events.
 */
public class ReaderService {
    private final List<ReaderCallbacks.Listener> listeners = new CopyOnWriteArrayList<>();

    public List<ReaderProvider> getReaderProviders() {
        // TODO(accounts): the OpenID providers offered by the server.
        return new ArrayList<>();
    }

    public void addListener(ReaderCallbacks.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(ReaderCallbacks.Listener listener) {
        listeners.remove(listener);
    }
}
