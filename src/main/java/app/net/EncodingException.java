package app.net;

/**
 * Base64 encoding or decoding that failed (960).
 */
public class EncodingException extends Exception {
    public EncodingException(String message) {
        super(message);
    }
}
