/*
 * Receives banner SDK callbacks for one ATBannerView and hands the ones that matter to the owning
 * BannerPlatformView by posting actions on the owner's main-looper handler. Loaded, failed, closed
 * and auto-refreshed events each post a BannerVisibilityAction with a distinct byte code. A
 * deeplink result posts a BridgeAction instead. Every posted action carries the banner the event
 * came from. Click, show, auto-refresh failure and download-confirm callbacks only null-check
 * their arguments.
 */
package unnamed;

import android.content.Context;

import com.anythink.banner.api.ATBannerExListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATNetworkConfirmInfo;
import com.anythink.core.api.AdError;

public final class BannerAdListener implements ATBannerExListener {
    /**
     * The banner this listener is attached to, passed with every posted action so the work knows
     * which banner raised the event even after the owner has replaced it.
     */
    public final ATBannerView bannerView;

    public final BannerPlatformView owner;

    public BannerAdListener(BannerPlatformView owner, ATBannerView bannerView) {
        this.owner = owner;
        this.bannerView = bannerView;
    }

    @Override
    public final void onBannerAutoRefreshFail(AdError error) {
        // getClass() throws NullPointerException on a null argument; nothing is posted for
        // auto-refresh failures.
        error.getClass();
    }

    @Override
    public final void onBannerAutoRefreshed(ATAdInfo info) {
        info.getClass();
        BannerPlatformView owner = this.owner;
        // Posting keeps the handling off the SDK callback and on the owner's handler, where the
        // view's timers also run.
        HandlerPoster.post(owner.handler, new BannerVisibilityAction(owner, bannerView, (byte) 0));
    }

    @Override
    public final void onBannerClicked(ATAdInfo info) {
        info.getClass();
    }

    @Override
    public final void onBannerClose(ATAdInfo info) {
        info.getClass();
        BannerPlatformView owner = this.owner;
        HandlerPoster.post(owner.handler, new BannerVisibilityAction(owner, bannerView, (byte) 3));
    }

    @Override
    public final void onBannerFailed(AdError error) {
        error.getClass();
        BannerPlatformView owner = this.owner;
        // Failure posts code 2, the only path here by which an SDK load failure reaches the owner.
        HandlerPoster.post(owner.handler, new BannerVisibilityAction(owner, bannerView, (byte) 2));
    }

    @Override
    public final void onBannerLoaded() {
        BannerPlatformView owner = this.owner;
        HandlerPoster.post(owner.handler, new BannerVisibilityAction(owner, bannerView, (byte) 1));
    }

    @Override
    public final void onBannerShow(ATAdInfo info) {
        info.getClass();
    }

    @Override
    public final void onDeeplinkCallback(boolean isRefresh, ATAdInfo info, boolean deeplinkResult) {
        info.getClass();
        BannerPlatformView owner = this.owner;
        // Only deeplinkResult is forwarded here; isRefresh is not used.
        HandlerPoster.post(owner.handler, new BridgeAction(owner, bannerView, deeplinkResult, (byte) 2));
    }

    @Override
    public final void onDownloadConfirm(Context context, ATAdInfo info, ATNetworkConfirmInfo confirmInfo) {
        context.getClass();
        info.getClass();
        confirmInfo.getClass();
    }
}
