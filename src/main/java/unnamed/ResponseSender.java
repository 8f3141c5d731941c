package unnamed;

/** Implementation of {@link Sender} that hands events to a {@link TransportBackend}. */
final class ResponseSender<T> implements Sender<T> {
  private final Destination transport;
  private final String eventName;
  private final PayloadFormat encoder;
  private final PayloadConverter<T, byte[]> serializer;
  private final TransportBackend transportFactory;

  ResponseSender(
      Destination transport,
      String eventName,
      PayloadFormat encoder,
      PayloadConverter<T, byte[]> serializer,
      TransportBackend transportFactory) {
    this.transport = transport;
    this.eventName = eventName;
    this.encoder = encoder;
    this.serializer = serializer;
    this.transportFactory = transportFactory;
  }

  /**
   * Each event is wrapped with this sender's fixed destination, name, converter and format.
   */
  public void sendWithCallback(TransportEvent<T> event, SendCallback callback) {
    transportFactory.send(
        OutgoingRequest.builder().setDestination(transport).setEvent(event).setName(eventName).setConverter(serializer).setFormat(encoder).build(), callback);
  }

  /**
   * Used by send(), so failures there are dropped; call sendWithCallback to observe them.
   */
  private static void ignoreError(Exception ex) {
    // errors are ignored
  }
  /**
   * Sends the event without handling errors.
   *
   * @param event The event that is to be sent.
   */
  @Override
  public void send(TransportEvent<T> event) {
    sendWithCallback(event, ResponseSender::ignoreError);
  }
}
