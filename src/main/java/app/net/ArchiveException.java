package app.net;

/**
 * A downloaded archive that could not be unpacked (920).
 */
public class ArchiveException extends Exception {
    public ArchiveException(String message) {
        super(message);
    }
}
