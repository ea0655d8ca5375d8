package unnamed;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final TunServiceHost owner;

    public LayoutChangeListener(TunServiceHost what) {
        this.owner = what;
    }

    @Override
    public final void onLayoutChange(View windowView, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        TunServiceHost s = this.owner;
        // Layout changes are ignored once the host is stopped or its status is "closed".
        if (!s.stopped && !ObjectUtils.areEqual(s.status, "closed")) {
            // Width is reported as 0 when the view has no height, that is, when bottom is not
            // below top.
            int newWidth = b > t ? r - l : 0;
            // Only width changes do work. Ready hosts defer through scheduleRetry, the others
            // apply at once.
            if (s.cachedWidth != newWidth) {
                s.cachedWidth = newWidth;
                if (s.isReady()) {
                    s.scheduleRetry(150L);
                } else {
                    s.apply();
                }
            }
        }
    }
}
