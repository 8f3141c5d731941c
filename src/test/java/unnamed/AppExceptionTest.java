/*
 * Pins two behaviours of AppException: toString gives the bare message without the class name that
 * Throwable normally puts in front, and the varargs constructor formats its message as
 * String.format does.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppExceptionTest {
    @Test
    public void toStringIsTheBareMessage() {
        assertEquals("disk full", new AppException("disk full").toString());
        // With no message given, toString is an empty string rather than "null".
        assertEquals("", new AppException().toString());
    }

    @Test
    public void formattingConstructorFormatsTheMessage() {
        assertEquals("3 of 4 pages", new AppException("%d of %d pages", 3, 4).getMessage());
    }
}
