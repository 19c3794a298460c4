package errors;

/**
 * Raised when a cipher cannot be built or fails to encrypt or decrypt. Unchecked: the cipher
 * methods throw it without a throws clause.
 */
public class CryptoException extends RuntimeException {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
