/*
 * Immutable value that pairs an int status with a nullable Integer action. Equality, hashing and
 * the text form all depend on both fields.
 */
package unnamed;

import java.util.Objects;

public final class VpnNotificationPresentation {
    public final int status;
    /**
     * The action may be null, and the methods below treat null as a distinct value.
     */
    public final Integer action;

    public VpnNotificationPresentation(int status, Integer action) {
        this.status = status;
        this.action = action;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VpnNotificationPresentation)) {
            return false;
        }
        VpnNotificationPresentation other = (VpnNotificationPresentation) obj;
        if (this.status != other.status) {
            return false;
        }
        // Objects.equals treats two null actions as equal and a null action as unequal to any
        // non-null one.
        if (!Objects.equals(this.action, other.action)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // For example, status 2 with a null action hashes to 2*31 = 62, and status 2 with action 5
        // hashes to 62 + 5 = 67.
        int hashCode = Integer.hashCode(this.status) * 31;
        Integer action = this.action;
        return hashCode + (action == null ? 0 : action.hashCode());
    }

    @Override
    public final String toString() {
        return "VpnNotificationPresentation(status=" + this.status + ", action=" + this.action + ")";
    }
}
