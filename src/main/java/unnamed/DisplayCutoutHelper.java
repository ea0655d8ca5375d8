package unnamed;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {
    public static void useShortEdgesCutout(WindowManager.LayoutParams layoutParams) {
        // Allows drawing into cutouts on short edges.
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public static void useAlwaysCutout(WindowManager.LayoutParams layoutParams) {
        // Allows drawing into cutouts on every edge.
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }
}
