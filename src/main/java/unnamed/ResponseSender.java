package unnamed;

/** Implementation of {@link Sender} that hands events to a {@link TransportBackend}. */
final class ResponseSender<T> implements Sender<T> {
  private final Destination destination;
  private final String eventName;
  private final PayloadFormat format;
  private final PayloadConverter<T, byte[]> converter;
  private final TransportBackend backend;

  ResponseSender(
      Destination destination,
      String eventName,
      PayloadFormat format,
      PayloadConverter<T, byte[]> converter,
      TransportBackend backend) {
    this.destination = destination;
    this.eventName = eventName;
    this.format = format;
    this.converter = converter;
    this.backend = backend;
  }

  /**
   * Each event is wrapped with this sender's fixed destination, name, converter and format.
   */
  public void sendWithCallback(TransportEvent<T> event, SendCallback callback) {
    backend.send(
        OutgoingRequest.builder().setDestination(destination).setEvent(event).setName(eventName).setConverter(converter).setFormat(format).build(), callback);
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
