/*
 * Single-method conversion interface, generic in input and output.
 */
package unnamed;

/**
 * Turns a value of type A into one of type B, e.g. an event payload into bytes.
 */
interface PayloadConverter<A, B> {
    B convert(A value);
}
