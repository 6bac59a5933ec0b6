package app.net;

/**
 * A TLS connection that could not be set up or kept (940).
 */
public class SecureConnectionException extends Exception {
    public SecureConnectionException(String message) {
        super(message);
    }
}
