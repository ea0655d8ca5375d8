/*
 * A counter holder; callers increment and reset attempts themselves.
 */
package unnamed;

/**
 * Failed banner loads in a row, for the retry delay; a successful show resets it.
 */
public final class BackoffState {
    public int attempts;
}
