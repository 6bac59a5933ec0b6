package app.net;

/**
 * A connection or transfer that failed and may be retried; 950 once
 * the retries are spent.
 */
public class NetworkException extends Exception {
    public NetworkException(String message) {
        super(message);
    }
}
