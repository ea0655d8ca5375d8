/*
 * Static wrappers for edge-to-edge window setup: zeroing insets for chosen types, stopping the
 * decor from fitting system windows, and toggling light status bars. Each one forwards to a single
 * platform call.
 */
package unnamed;

import android.graphics.Insets;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
    public static WindowInsets.Builder applyEmptyInsets(WindowInsets.Builder builder, int i) {
        // Insets.NONE is zero on all four sides; the builder is returned so calls can be chained.
        return builder.setInsets(i, Insets.NONE);
    }

    public static void disableFitsSystemWindows(Window window) {
        // With false the window no longer pads content for the system bars, so the app's own views
        // must apply the insets.
        window.setDecorFitsSystemWindows(false);
    }

    public static void enableLightStatusBars(WindowInsetsController windowInsetsController) {
        // Value and mask are the same bit, so only the light-status-bar flag turns on; the method
        // below clears just that bit.
        windowInsetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void disableLightStatusBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
