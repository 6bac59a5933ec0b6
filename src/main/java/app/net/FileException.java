package app.net;

/**
 * A download target that could not be written (970).
 */
public class FileException extends Exception {
    public FileException(String message) {
        super(message);
    }
}
