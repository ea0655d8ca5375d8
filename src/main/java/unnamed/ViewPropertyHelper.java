package unnamed;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.Window;
import android.view.inspector.PropertyMapper;

import java.util.function.IntFunction;

/**
 * Static helpers for three areas: LinearLayout-style inspector property registration, GPU-sampled
 * ImageReader creation, and small surface and window calls. Each map method registers one named
 * property on the PropertyMapper and returns the ID the mapper assigns.
 */
public abstract class ViewPropertyHelper {
    public static int mapBaselineAligned(PropertyMapper mapper) {
        return mapper.mapBoolean("baselineAligned", android.R.attr.baselineAligned);
    }

    public static int mapBaselineAlignedChildIndex(PropertyMapper mapper) {
        return mapper.mapInt("baselineAlignedChildIndex", android.R.attr.baselineAlignedChildIndex);
    }

    /**
     * Unlike baselineAligned and gravity, the attribute ID here comes from the caller rather than
     * from android.R.attr.
     */
    public static int mapDivider(PropertyMapper mapper, int attributeId) {
        return mapper.mapObject("divider", attributeId);
    }

    public static int mapDividerPadding(PropertyMapper mapper, int attributeId) {
        return mapper.mapInt("dividerPadding", attributeId);
    }

    public static int mapGravity(PropertyMapper mapper) {
        return mapper.mapGravity("gravity", android.R.attr.gravity);
    }

    public static int mapMeasureWithLargestChild(PropertyMapper mapper, int attributeId) {
        return mapper.mapBoolean("measureWithLargestChild", attributeId);
    }

    /**
     * mapping converts the stored int into the enum name shown by the inspector.
     */
    public static int mapOrientation(PropertyMapper mapper, IntFunction mapping) {
        return mapper.mapIntEnum("orientation", android.R.attr.orientation, mapping);
    }

    /**
     * mapIntFlag lets several flag names be reported for one combined int value.
     */
    public static int mapShowDividers(PropertyMapper mapper, int attributeId, IntFunction mapping) {
        return mapper.mapIntFlag("showDividers", attributeId, mapping);
    }

    public static int mapWeightSum(PropertyMapper mapper) {
        return mapper.mapFloat("weightSum", android.R.attr.weightSum);
    }

    /**
     * Private-format reader holding up to 4 images at once, with buffers usable as GPU textures.
     */
    public static ImageReader newPrivateCaptureReader(int width, int height) {
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 4, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    /**
     * Same format and usage as the capture reader, but it allows 7 images to be acquired at once.
     */
    public static ImageReader newPrivateImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 7, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    /**
     * RGBA_8888 reader capped at 3 images, whose buffers can be both sampled by and rendered into
     * by the GPU.
     */
    public static ImageReader newRgbaImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static SurfaceControl.Transaction newTransaction() {
        return new SurfaceControl.Transaction();
    }

    /**
     * Only records the hide in the transaction; the surface changes once the transaction is
     * applied.
     */
    public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl control) {
        transaction.setVisibility(control, false);
    }

    /**
     * Stops the system from adding a contrast scrim behind the status bar.
     */
    public static void disableStatusBarContrastEnforcement(Window window) {
        window.setStatusBarContrastEnforced(false);
    }
}
