/*
 * Static wrappers over API 30 window calls: edge-to-edge layout, zeroing chosen insets, and
 * switching status bar icons between dark and light.
 */
package unnamed;

import android.graphics.Insets;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public abstract class SystemBarsHelper {
	public static WindowInsets.Builder clearInsets(final WindowInsets.Builder builder, final int types) {
        // Zeroes the inset types given as a bitmask and returns the builder for chaining.
        return builder.setInsets(types, Insets.NONE);
    }
    
    public static void setEdgeToEdge(final Window window) {
        window.setDecorFitsSystemWindows(false);
    }
    
    // 8 is APPEARANCE_LIGHT_STATUS_BARS
    public static void setLightStatusBars(final WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
    
    public static void clearLightStatusBars(final WindowInsetsController windowInsetsController) {
        // With the flag as mask, value 0 clears only that bit and leaves other appearance flags
        // unchanged; the setter above passes the flag as both value and mask to set it.
        windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
