/*
 * Value wrapper around a Flutter MethodChannel.Result.
 */
package unnamed;

import io.flutter.plugin.common.MethodChannel;

public final class PendingConnect {
    public final MethodChannel.Result result;

    public PendingConnect(MethodChannel.Result result) {
        this.result = result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingConnect)) {
            return false;
        }
        // Equality compares the wrapped Result by reference, while hashCode uses its own hashCode;
        // a null result makes hashCode throw NullPointerException.
        return this.result == ((PendingConnect) obj).result;
    }

    public int hashCode() {
        return this.result.hashCode();
    }

    public String toString() {
        return "PendingConnect(result=" + this.result + ')';
    }
}
