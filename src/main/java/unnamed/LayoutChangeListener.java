package unnamed;

import android.view.View;

import java.util.Objects;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final BannerPlatformView owner;

    public LayoutChangeListener(BannerPlatformView what) {
        this.owner = what;
    }

    @Override
    public final void onLayoutChange(View windowView, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        BannerPlatformView s = this.owner;
        // Layout changes are ignored once the view is disposed or its state is "closed".
        if (!s.disposed && !Objects.equals(s.state, "closed")) {
            // Width is reported as 0 when the view has no height, that is, when bottom is not
            // below top.
            int newWidth = b > t ? r - l : 0;
            // Only width changes do work. Active views defer through scheduleRetry, the others
            // reconcile at once.
            if (s.width != newWidth) {
                s.width = newWidth;
                if (s.isActive()) {
                    s.scheduleRetry(150L);
                } else {
                    s.reconcileVisibility();
                }
            }
        }
    }
}
