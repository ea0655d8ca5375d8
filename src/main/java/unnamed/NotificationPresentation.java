/*
 * Immutable value that pairs a status code with an optional action and gives value equality over
 * both fields.
 */
package unnamed;

import java.util.Objects;

public final class NotificationPresentation {
    public final Integer action;
    public final int status;

    public NotificationPresentation(Integer action, int status) {
        this.status = status;
        this.action = action;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NotificationPresentation)) {
            return false;
        }

        NotificationPresentation notificationPresentation = (NotificationPresentation) other;
        // The primitive status is compared first, then the action null-safely, so two null actions
        // are equal.
        if (status != notificationPresentation.status) {
            return false;
        }
        if (!Objects.equals(action, notificationPresentation.action)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null action hashes as Integer 0, which keeps equal objects hashing alike; e.g. status
        // 2 and action 5 give 31*2 + 5 = 67.
        int hashCodeStatus31 = 31 * Integer.hashCode(status);
        Integer num = action;
        if (num == null) {
            num = 0;
        }

        return hashCodeStatus31 + num.hashCode();
    }

    @Override
    public final String toString() {
        return "VpnNotificationPresentation(status=" + status + ", action=" + action + ")";
    }
}
