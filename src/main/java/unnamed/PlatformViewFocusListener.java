/*
 * Focus listener for a Flutter platform view that forwards each focus change, together with the
 * view id, to one of two controller types. The kind byte fixes which controller type the stored
 * delegate is cast to.
 */
package unnamed;

import android.view.View;

import io.flutter.plugin.platform.PlatformViewsAccessibilityDelegate;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;

public final class PlatformViewFocusListener implements View.OnFocusChangeListener {
    public final byte kind;
    public final PlatformViewsAccessibilityDelegate delegate;
    /**
     * Forwarded unchanged with every focus change.
     */
    public final int viewId;

    public PlatformViewFocusListener(PlatformViewsAccessibilityDelegate platformViewsAccessibilityDelegate, int viewId, byte kind) {
        this.kind = kind;
        this.delegate = platformViewsAccessibilityDelegate;
        this.viewId = viewId;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        byte b = this.kind;
        PlatformViewsAccessibilityDelegate platformViewsAccessibilityDelegate = this.delegate;
        // Kind 0 casts the delegate to PlatformViewsController and calls b; any other kind casts
        // it to PlatformViewsController2 and calls a. A delegate of the other type fails with
        // ClassCastException, but only at the first focus change.
        switch (b) {
            case 0:
                PlatformViewsController.b((PlatformViewsController) platformViewsAccessibilityDelegate, this.viewId, view, hasFocus);
                return;
            default:
                PlatformViewsController2.a((PlatformViewsController2) platformViewsAccessibilityDelegate, this.viewId, view, hasFocus);
                return;
        }
    }
}
