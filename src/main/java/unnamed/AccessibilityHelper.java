package unnamed;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.graphics.Insets;
import android.os.ext.SdkExtensions;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

public abstract class AccessibilityHelper {
    public static AccessibilityNodeInfo.CollectionInfo createColumnCollectionInfo(int i) {
        // One row with i columns, not hierarchical.
        return new AccessibilityNodeInfo.CollectionInfo(1, i, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo createColumnItemInfo(int i, boolean z) {
        // Item in row 0, column i, spanning one cell; z marks it as a heading.
        return new AccessibilityNodeInfo.CollectionItemInfo(0, 1, i, 1, z);
    }

    public static int getSdkExtensionVersion() {
        // Extension level reached by the API 30 SDK on this device.
        return SdkExtensions.getExtensionVersion(30);
    }

    public static AccessibilityNodeInfo.CollectionInfo createRowCollectionInfo(int i) {
        // i rows in a single column, not hierarchical.
        return new AccessibilityNodeInfo.CollectionInfo(i, 1, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo createRowItemInfo(int i, boolean z) {
        return new AccessibilityNodeInfo.CollectionItemInfo(i, 1, 0, 1, z);
    }

    public static List getHistoricalExitReasons(ActivityManager activityManager, String str) {
        // pid 0 matches every process of the package, and maxNum 0 removes the limit on entries.
        return activityManager.getHistoricalProcessExitReasons(str, 0, 0);
    }

    public static void readExitDescription(ApplicationExitInfo applicationExitInfo) {
        // The description is read but not used.
        applicationExitInfo.getDescription();
    }

    public static void clearInsetsAnimationCallback(View view) {
        view.setWindowInsetsAnimationCallback(null);
    }

    public static void applyInsets(WindowInsets.Builder builder, int i, Insets insets) {
        builder.setInsets(i, insets);
    }
}
