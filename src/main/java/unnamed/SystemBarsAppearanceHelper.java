/*
 * Static wrappers that toggle light status and navigation bar appearance through a
 * WindowInsetsController, and set inset values or visibility on a WindowInsets.Builder. Appearance
 * calls pass the flag as both the value and the mask to turn it on, or 0 under that mask to turn
 * it off. Other appearance flags keep their values either way.
 */
package unnamed;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public abstract class SystemBarsAppearanceHelper {
    public static void clearSystemBarsAppearance(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 0);
    }

    public static void applyInsets(WindowInsets.Builder builder, int i, Insets insets) {
        builder.setInsets(i, insets);
    }

    public static void setInsetsVisible(WindowInsets.Builder builder, int i, boolean visible) {
        // Marks every type in the mask as visible or hidden in the built insets.
        builder.setVisible(i, visible);
    }

    public static void enableLightStatusBars(WindowInsetsController windowInsetsController) {
        // The mask limits the change to the light-status-bar bit, and using the same bit as the
        // value turns it on.
        windowInsetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void applyInsetsIgnoringVisibility(WindowInsets.Builder builder, int i, Insets insets) {
        // Sets the values reported by getInsetsIgnoringVisibility, which do not depend on whether
        // the bars are currently shown.
        builder.setInsetsIgnoringVisibility(i, insets);
    }

    public static void disableLightStatusBars(WindowInsetsController windowInsetsController) {
        // A value of 0 under the same mask turns only that bit off.
        windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void enableLightNavigationBars(WindowInsetsController windowInsetsController) {
        // Follows the same pattern for the navigation bars: value and mask are the same bit.
        windowInsetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void disableLightNavigationBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
