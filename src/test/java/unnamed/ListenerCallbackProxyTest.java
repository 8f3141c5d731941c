/*
 * Tests ListenerCallbackProxy, a one-shot delivery of a listener to an overridable hook for a
 * proxy registered in the client's callbackProxies: deliver calls deliverListener once and removes
 * the proxy, a cleared listener leads to onListenerUnavailable instead, and a hook that throws
 * also triggers onListenerUnavailable while the exception still reaches the caller.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenerCallbackProxyTest {
    private final RemoteServiceClient client = new RemoteServiceClient();
    private final List<String> calls = new ArrayList<>();

    /**
     * Builds a proxy whose hooks log to calls, with deliverListener throwing when fail is set, and
     * registers it with the client by hand.
     */
    private ListenerCallbackProxy<String> proxy(String listener, boolean fail) {
        ListenerCallbackProxy<String> proxy = new ListenerCallbackProxy<String>(client, listener) {
            @Override
            protected void deliverListener(String l) {
                calls.add("deliver " + l);
                if (fail) {
                    throw new IllegalStateException("failed");
                }
            }

            @Override
            protected void onListenerUnavailable() {
                calls.add("unavailable");
            }
        };
        // The proxy is added here, so deliversOnceAndUnregisters can check that a delivery takes
        // it out again.
        client.callbackProxies.add(proxy);
        return proxy;
    }

    @Test
    public void deliversOnceAndUnregisters() {
        ListenerCallbackProxy<String> proxy = proxy("a", false);
        proxy.deliver();
        // The second deliver does nothing, so the listener is seen exactly once.
        proxy.deliver();
        assertEquals(1, Collections.frequency(calls, "deliver a"));
        assertTrue(client.callbackProxies.isEmpty());
    }

    @Test
    public void clearedListenerIsReportedUnavailable() {
        ListenerCallbackProxy<String> proxy = proxy("a", false);
        proxy.clearListener();
        proxy.deliver();
        // Only "unavailable" is logged, so a cleared listener never reaches deliverListener.
        assertEquals(List.of("unavailable"), calls);
    }

    @Test
    public void failedDeliveryIsReportedUnavailable() {
        ListenerCallbackProxy<String> proxy = proxy("a", true);
        assertThrows(IllegalStateException.class, proxy::deliver);
        // The order shows the hook ran first and its failure then reported the listener
        // unavailable, while assertThrows shows the exception still propagated.
        assertEquals(List.of("deliver a", "unavailable"), calls);
    }
}
