/*
 * Unchecked and carrying only a message, so callers need no throws clause.
 */
package unnamed;

/**
 * The Android VPN interface could not be established; TunService reports it as ESTABLISH.
 */
public final class EstablishException extends RuntimeException {
    public EstablishException(String message) {
        super(message);
    }
}
