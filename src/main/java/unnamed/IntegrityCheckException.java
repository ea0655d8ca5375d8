/*
 * An unchecked wrapper that keeps the underlying cause, so the reason the check or the control
 * failed stays attached.
 */
package unnamed;

/**
 * Nothing can go on until the app is set up again: the release signer check failed (not an
 * official build), or the runtime's control needs a connect in the app first. A tunnel start that
 * fails with it counts as RECOVERY.
 */
public final class IntegrityCheckException extends RuntimeException {
    public IntegrityCheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
