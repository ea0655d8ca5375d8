/*
 * Static pass-throughs to Android framework calls. They cover accessibility collection descriptors
 * for a one-row or one-column layout, the SDK extension level, historical process exit records,
 * and insets setup on a view or an insets builder. No method keeps state, so they can be called in
 * any order. Each one hands its arguments to a single platform call.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.graphics.Insets;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

public abstract class AccessibilityHelper {
    public static AccessibilityNodeInfo.CollectionInfo createColumnCollectionInfo(int columnCount) {
        // One row with columnCount columns, not hierarchical.
        return new AccessibilityNodeInfo.CollectionInfo(1, columnCount, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo createColumnItemInfo(int columnIndex, boolean heading) {
        // Item in row 0 at columnIndex, spanning one cell.
        return new AccessibilityNodeInfo.CollectionItemInfo(0, 1, columnIndex, 1, heading);
    }

    /**
     * Reads the extension level of the API 30 (R) SDK; SdkExtensions exists only from that
     * platform level, so this call needs a device at API 30 or later.
     */
    public static int getSdkExtensionVersion() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }

    public static AccessibilityNodeInfo.CollectionInfo createRowCollectionInfo(int rowCount) {
        // rowCount rows in a single column, not hierarchical.
        return new AccessibilityNodeInfo.CollectionInfo(rowCount, 1, false);
    }

    /**
     * Places the item at row rowIndex and column 0, each spanning one cell, which matches the
     * single-column shape from createRowCollectionInfo; rowIndex 3 marks the fourth row.
     */
    public static AccessibilityNodeInfo.CollectionItemInfo createRowItemInfo(int rowIndex, boolean heading) {
        return new AccessibilityNodeInfo.CollectionItemInfo(rowIndex, 1, 0, 1, heading);
    }

    /**
     * A pid of 0 and a maxNum of 0 ask for records from every process of packageName, with no cap
     * on how many are returned.
     */
    public static List getHistoricalExitReasons(ActivityManager activityManager, String packageName) {
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 0);
    }

    /**
     * Reads the description but returns nothing, so the caller gets no value from this call.
     */
    public static void readExitDescription(ApplicationExitInfo applicationExitInfo) {
        applicationExitInfo.getDescription();
    }

    /**
     * Passing null drops any insets animation callback set on the view.
     */
    public static void clearInsetsAnimationCallback(View view) {
        view.setWindowInsetsAnimationCallback(null);
    }

    /**
     * Every inset type set in typeMask receives the same Insets value.
     */
    public static void applyInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
        builder.setInsets(typeMask, insets);
    }
}
