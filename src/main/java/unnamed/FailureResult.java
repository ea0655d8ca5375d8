/*
 * Lets one Object slot hold either a value or a failure; instanceof FailureResult tells them
 * apart.
 */
package unnamed;

/**
 * A failed outcome carried where a result value is expected.
 */
public final class FailureResult {
    public final Throwable exception;

    public FailureResult(Throwable exception) {
        this.exception = exception;
    }

    /**
     * The exception of a failed outcome, or null for a value.
     */
    public static Throwable exceptionOrNull(Object outcome) {
        // Anything that is not a FailureResult, null included, counts as a value and gives null.
        return outcome instanceof FailureResult ? ((FailureResult) outcome).exception : null;
    }
}
