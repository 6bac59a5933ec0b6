package app.net;

/**
 * A response status other than 200 or 206; the loader ends
 * with that status.
 */
public class ResponseException extends Exception {
    public ResponseException(String message) {
        super(message);
    }
}
