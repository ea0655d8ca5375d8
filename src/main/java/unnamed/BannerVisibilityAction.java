/*
 * Deferred callback that applies one banner event to its owning BannerPlatformView, with kind
 * choosing the event. Kinds 0 and 1 end a load: they clear the timeout and retry, zero the backoff
 * attempts and refresh time, show the container and report "visible". Kind 2 hands the view to
 * onLoadFailed, and any other kind releases the banner and reports "closed". Every branch except
 * kind 2 first checks isCurrent, so events from a replaced banner view are dropped. invoke always
 * returns UnitValue.INSTANCE.
 */
package unnamed;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class BannerVisibilityAction implements Function0 {
    public final byte kind;
    public final BannerPlatformView owner;
    public final com.anythink.banner.api.ATBannerView view;

    public BannerVisibilityAction(BannerPlatformView owner, com.anythink.banner.api.ATBannerView view, byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        byte kind = this.kind;
        UnitValue unit = UnitValue.INSTANCE;
        com.anythink.banner.api.ATBannerView view = this.view;
        BannerPlatformView owner = this.owner;
        switch (kind) {
            case 0:
                if (owner.isCurrent(view)) {
                    owner.loading = false;
                    owner.cancelTimeout();
                    owner.cancelRetry();
                    owner.backoff.attempts = 0;
                    owner.nextRefreshTime = 0L;
                    owner.container.setVisibility(View.VISIBLE);
                    owner.setState("visible");
                }
                return unit;
            case 1:
                // Unlike kind 0, kind 1 also requires loading to be true, so a second success
                // report for a load that already finished does nothing.
                if (owner.isCurrent(view) && owner.loading) {
                    owner.loading = false;
                    owner.cancelTimeout();
                    owner.cancelRetry();
                    owner.backoff.attempts = 0;
                    owner.nextRefreshTime = 0L;
                    owner.container.setVisibility(View.VISIBLE);
                    owner.setState("visible");
                }
                return unit;
            case 2:
                owner.onLoadFailed(view);
                return unit;
            default:
                if (owner.isCurrent(view)) {
                    owner.suppressState = true;
                    owner.cancelRetry();
                    owner.releaseBanner();
                    owner.setState("closed");
                }
                return unit;
        }
    }
}
