package app.net;

/**
 * AES encryption or decryption that failed (980).
 */
public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
}
