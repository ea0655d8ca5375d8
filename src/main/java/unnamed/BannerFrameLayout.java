package unnamed;

import android.content.Context;

public final class BannerFrameLayout extends android.widget.FrameLayout {
    public final BannerPlatformView host;

    public BannerFrameLayout(BannerPlatformView host, Context context) {
        super(context);
        this.host = host;
    }

    /**
     * Attach updates the host after super and detach does so before super, so reconcileVisibility always
     * runs while the view is attached.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        BannerPlatformView host = this.host;
        host.shown = true;
        host.reconcileVisibility();
    }

    @Override
    public final void onDetachedFromWindow() {
        BannerPlatformView host = this.host;
        host.shown = false;
        host.reconcileVisibility();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Posted rather than run inline, so the retry task runs after the visibility change has
        // been dispatched.
        post(new RetryTask(this.host, (byte) 2));
    }
}
