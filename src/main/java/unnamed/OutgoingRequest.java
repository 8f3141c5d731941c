/*
 * Fixed holder built through Builder. Each setter stores one field and returns the builder for
 * chaining, and build copies all fields into a new request. The getters are package-private, so
 * only code in this package reads the parts.
 */
package unnamed;

/**
 * One event with everything needed to send it: destination, name, converter and format.
 */
final class OutgoingRequest {
    private final Destination destination;
    private final TransportEvent<?> event;
    private final String name;
    /**
     * Output is bytes, the form that is sent.
     */
    private final PayloadConverter<?, byte[]> converter;
    private final PayloadFormat format;

    /**
     * A field left unset on the builder stays null here; nothing checks for it.
     */
    private OutgoingRequest(Builder builder) {
        destination = builder.destination;
        event = builder.event;
        name = builder.name;
        converter = builder.converter;
        format = builder.format;
    }

    static Builder builder() {
        return new Builder();
    }

    Destination getDestination() {
        return destination;
    }

    TransportEvent<?> getEvent() {
        return event;
    }

    String getName() {
        return name;
    }

    PayloadConverter<?, byte[]> getConverter() {
        return converter;
    }

    PayloadFormat getFormat() {
        return format;
    }

    /**
     * A builder can be changed and used again. Each build copies the fields it holds at that
     * moment, so requests built earlier keep their values.
     */
    static final class Builder {
        private Destination destination;
        private TransportEvent<?> event;
        private String name;
        private PayloadConverter<?, byte[]> converter;
        private PayloadFormat format;

        Builder setDestination(Destination destination) {
            this.destination = destination;
            return this;
        }

        Builder setEvent(TransportEvent<?> event) {
            this.event = event;
            return this;
        }

        Builder setName(String name) {
            this.name = name;
            return this;
        }

        Builder setConverter(PayloadConverter<?, byte[]> converter) {
            this.converter = converter;
            return this;
        }

        Builder setFormat(PayloadFormat format) {
            this.format = format;
            return this;
        }

        OutgoingRequest build() {
            return new OutgoingRequest(this);
        }
    }
}
