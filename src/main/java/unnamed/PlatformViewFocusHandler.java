/*
 * Focus listener bound to one PlatformViewsController and one creation request. Each focus change
 * passes the controller, the request, the view and its new focus state to a static controller
 * method: a for kind 0 and c for any other kind. The request is captured at construction, so every
 * call from one instance carries the same request.
 */
package unnamed;

import android.view.View;

import io.flutter.embedding.engine.systemchannels.PlatformViewCreationRequest;
import io.flutter.plugin.platform.PlatformViewsController;

public final class PlatformViewFocusHandler implements View.OnFocusChangeListener {
    public final byte kind;
    public final PlatformViewsController controller;
    public final PlatformViewCreationRequest request;

    public PlatformViewFocusHandler(PlatformViewsController controller, PlatformViewCreationRequest request, byte kind) {
        this.kind = kind;
        this.controller = controller;
        this.request = request;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        byte kind = this.kind;
        PlatformViewCreationRequest request = this.request;
        PlatformViewsController controller = this.controller;
        switch (kind) {
            case 0:
                PlatformViewsController.a(controller, request, view, hasFocus);
                return;
            default:
                PlatformViewsController.c(controller, request, view, hasFocus);
                return;
        }
    }
}
