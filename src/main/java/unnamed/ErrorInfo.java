/*
 * An AppException whose message is an error key rather than readable text.
 */
package unnamed;

/**
 * An error reported by the server or the client: its message is the error key, such as
 * "pak.is.blocked", which ErrorMessages turns into text.
 */
public class ErrorInfo extends AppException {

    public ErrorInfo(String key) {
        super(key);
    }
}
