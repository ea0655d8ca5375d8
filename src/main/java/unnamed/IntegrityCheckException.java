package unnamed;

/**
 * The release signer check failed: this is not an official build.
 */
public final class IntegrityCheckException extends RuntimeException {
    public IntegrityCheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
