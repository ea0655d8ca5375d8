/*
 * Wraps two framework calls: building a task description from a label and colour with icon 0, and
 * marking a TextView as an accessibility heading.
 */
package unnamed;

import android.app.ActivityManager;
import android.widget.TextView;

public abstract class UiCompat {
    public static ActivityManager.TaskDescription newTaskDescription(int color, String label) {
        return new ActivityManager.TaskDescription(label, 0, color);
    }

    public static void setHeadingAccessibility(TextView textView) {
        textView.setAccessibilityHeading(true);
    }
}
