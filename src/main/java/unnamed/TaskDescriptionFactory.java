/*
 * Builds an ActivityManager.TaskDescription from a label and a primary color, passing 0 as the
 * icon resource.
 */
package unnamed;

import android.app.ActivityManager;

public abstract class TaskDescriptionFactory {
   public static ActivityManager.TaskDescription createTaskDescription(int primaryColor, String label) {
      return new ActivityManager.TaskDescription(label, 0, primaryColor);
   }
}
