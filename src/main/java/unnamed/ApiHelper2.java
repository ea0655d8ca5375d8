/*
 * Thin static wrappers around newer platform calls: applying a surface transaction on the next
 * draw, building and attaching a blur RenderEffect, and setting a notification's foreground
 * service behavior. Each method passes its arguments straight to the platform without checks.
 */
package unnamed;

import android.app.Notification;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

public abstract class ApiHelper2 {
    public static void applyTransactionOnDraw(AttachedSurfaceControl attachedSurfaceControl, SurfaceControl.Transaction transaction) {
        attachedSurfaceControl.applyTransactionOnDraw(transaction);
    }

    public static RenderEffect createBlurRenderEffect(float radiusX, float radiusY) {
        // MIRROR tiling makes the blur sample reflected content past the edges instead of clamped
        // or transparent pixels.
        return RenderEffect.createBlurEffect(radiusX, radiusY, Shader.TileMode.MIRROR);
    }

    public static void setForegroundBehavior(Notification.Builder builder) {
        // FOREGROUND_SERVICE_IMMEDIATE shows the notification without the platform's deferral.
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    public static void setRenderEffect(RenderNode renderNode, RenderEffect renderEffect) {
        renderNode.setRenderEffect(renderEffect);
    }
}
