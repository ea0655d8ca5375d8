/*
 * An unchecked exception carrying a message and the integrity failure that caused it.
 */
package unnamed;

/**
 * The installation identity refused because the release integrity check failed. replyError
 * answers it with "client_integrity".
 */
public final class TamperDetectedException extends RuntimeException {
    public TamperDetectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
