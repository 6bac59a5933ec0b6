package app.net;

/**
 * A request body that could not be sent; it may be retried; 950 once
 * the retries are spent.
 */
public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
