package unnamed;

import android.app.Notification;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

/**
 * Wrappers over framework calls added in API 31; applyTransactionOnDraw needs API 32. On older
 * releases these calls fail at runtime.
 */
public abstract class BlurHelper {
    public static RenderEffect createBlur(float radiusX, float radiusY) {
        // MIRROR reflects edge pixels where the blur samples past the bounds.
        return RenderEffect.createBlurEffect(radiusX, radiusY, Shader.TileMode.MIRROR);
    }

    public static void applyForegroundServiceBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    public static void applyRenderEffect(RenderNode renderNode, RenderEffect effect) {
        renderNode.setRenderEffect(effect);
    }

    public static void applyTransaction(AttachedSurfaceControl surfaceControl, SurfaceControl.Transaction transaction) {
        surfaceControl.applyTransactionOnDraw(transaction);
    }
}
