package unnamed;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {
    public static void useShortEdgesCutout(WindowManager.LayoutParams layoutParams) {
        // Mode 1 allows drawing into cutouts on short edges.
        layoutParams.layoutInDisplayCutoutMode = 1;
    }

    public static void useAlwaysCutout(WindowManager.LayoutParams layoutParams) {
        // Mode 3 allows drawing into cutouts on every edge.
        layoutParams.layoutInDisplayCutoutMode = 3;
    }
}
