/*
 * Tests ResponseSender, which wraps each event with its fixed destination, name, format and
 * converter into an OutgoingRequest and hands it to a TransportBackend; the fake backend here
 * records every request and reports the same failure to its callback.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ResponseSenderTest {
    private final Destination destination = new Destination() { };
    private final PayloadFormat format = new PayloadFormat() { };
    private final PayloadConverter<String, byte[]> converter = s -> s.getBytes(StandardCharsets.UTF_8);
    private final List<OutgoingRequest> sent = new ArrayList<>();
    private final IllegalStateException failure = new IllegalStateException("offline");
    /**
     * Reports the failure through the callback at once, on the caller's thread, so the outcome is
     * in place by the time send returns.
     */
    private final TransportBackend backend = (request, callback) -> {
        sent.add(request);
        callback.onSent(failure);
    };
    private final ResponseSender<String> sender = new ResponseSender<>(destination, "page_view", format, converter, backend);

    @Test
    public void sendWrapsTheEventForTheBackend() {
        TransportEvent<String> event = new TransportEvent<String>() { };

        sender.send(event);

        OutgoingRequest request = sent.get(0);
        assertSame(destination, request.getDestination());
        assertSame(event, request.getEvent());
        assertEquals("page_view", request.getName());
        assertSame(format, request.getFormat());
        // getConverter's result is cast back to the String-to-bytes type and must still turn "ok"
        // into its UTF-8 bytes, showing it is the converter given to the sender.
        assertArrayEquals("ok".getBytes(StandardCharsets.UTF_8), ((PayloadConverter<String, byte[]>) request.getConverter()).convert("ok"));
    }

    @Test
    public void sendWithCallbackReportsTheOutcome() {
        List<Exception> outcomes = new ArrayList<>();
        // The backend's failure reaches this callback, so the list holds exactly that one
        // exception.
        sender.sendWithCallback(new TransportEvent<String>() { }, outcomes::add);
        assertEquals(List.of(failure), outcomes);
    }
}
