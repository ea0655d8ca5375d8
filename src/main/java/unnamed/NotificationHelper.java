/*
 * Marks a foreground-service notification builder to be shown at once, instead of letting the
 * system defer it.
 */
package unnamed;

import android.app.Notification;

/**
 * Wrappers over framework calls added in API 31; on older releases these calls fail at runtime.
 */
public abstract class NotificationHelper {
    public static void applyForegroundServiceBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
