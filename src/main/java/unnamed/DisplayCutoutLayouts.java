/*
 * Each method overwrites layoutInDisplayCutoutMode on the passed LayoutParams in place and returns
 * nothing, so the caller must apply those params to the window.
 */
package unnamed;

import android.view.WindowManager;

/** DisplayCutout 模式辅助工具。 */
public abstract class DisplayCutoutLayouts {
    public static void enableCutoutShortEdges(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public static void enableCutoutAlways(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }
}
