/*
 * Keeps, in a package-visible list, the callback proxies still waiting for delivery.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A client of a remote service; it keeps the callback proxies that still wait for delivery.
 */
public class RemoteServiceClient {
    final ArrayList<ListenerCallbackProxy<?>> callbackProxies = new ArrayList<>();
}
