/*
 * An immutable value holding a connection phase, an error message and an error type, with
 * field-based equals, hashCode and toString.
 */
package unnamed;

import java.util.Objects;

public final class TunServiceStatus {
    public final String error;
    public final VpnErrorType failure;
    public final ConnectionState phase;

    public TunServiceStatus(ConnectionState phase, String error, VpnErrorType failure) {
        this.phase = phase;
        this.error = error;
        this.failure = failure;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TunServiceStatus)) {
            return false;
        }
        TunServiceStatus tunServiceStatus = (TunServiceStatus) other;
        // phase and failure are compared by reference and error through Objects.equals
        return this.phase == tunServiceStatus.phase && Objects.equals(this.error, tunServiceStatus.error) && this.failure == tunServiceStatus.failure;
    }

    @Override
    public final int hashCode() {
        // Computes failure + 31·(error + 31·phase). With field hashes f, e and p, this is f + 31e
        // + 961p; for example, 1, 2 and 3 give 1 + 62 + 2883 = 2946.
        return this.failure.hashCode() + ((this.error.hashCode() + (this.phase.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "TunServiceStatus(phase=" + this.phase + ", error=" + this.error + ", failure=" + this.failure + ")";
    }
}
