/*
 * Turns rewarded-video SDK callbacks for one ad and placement into tasks launched on the loader's
 * scope, so each listener method only hands off work and returns. Load, load failure, play start,
 * play end, play failure, close, reward, reward failure and deeplink each start a task. The
 * again-play, again-reward, click and download-confirm callbacks do nothing. Tasks share the
 * loader and the ad, and where passed the placement id and context holder; a byte argument picks
 * the event within one task type.
 */
package unnamed;

import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATNetworkConfirmInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoExListener;

public final class RewardVideoListenerAdapter implements ATRewardVideoExListener {
    public final RewardAdLoader host;
	public final ATRewardVideoAd ad;
    public final String placementId;
	public final ContextHolder config;
	public final AdLoadCallback callback;
	
    @Override
    public final void onAgainReward(ATAdInfo adInfo) {
    }
	
    @Override
    public final void onAgainRewardFailed(ATAdInfo adInfo) {
    }
	
    @Override
    public final void onDeeplinkCallback(ATAdInfo adInfo, boolean success) {
        RewardAdLoader loader = this.host;
        // BridgeAction takes the deeplink success flag with kind 3; the reward-failure path uses
        // its two-argument form instead.
        TaskLauncher.launch(loader.scope, new BridgeAction(loader, ad, success, (byte) 3));
    }
    
    @Override
    public final void onDownloadConfirm(Context context, ATAdInfo adInfo, ATNetworkConfirmInfo confirmInfo) {
    }
    
    @Override
    public final void onReward(ATAdInfo adInfo) {
        RewardAdLoader loader = this.host;
        // AdEventTask with kind 1 marks the reward; play start below uses kind 0 with the same
        // arguments.
        TaskLauncher.launch(loader.scope, new AdEventTask(loader, ad, this.placementId, config, (byte) 1));
    }
	
    @Override
    public final void onRewardFailed(ATAdInfo adInfo) {
        RewardAdLoader loader = this.host;
        TaskLauncher.launch(loader.scope, new BridgeAction(loader, ad));
    }
    
    @Override
    public final void onRewardedVideoAdAgainPlayClicked(ATAdInfo adInfo) {
    }
    
    @Override
    public final void onRewardedVideoAdAgainPlayEnd(ATAdInfo adInfo) {
    }
    
    @Override
    public final void onRewardedVideoAdAgainPlayFailed(AdError adError, ATAdInfo adInfo) {
    }
    
    @Override
    public final void onRewardedVideoAdAgainPlayStart(ATAdInfo adInfo) {
    }
	
    @Override
    public final void onRewardedVideoAdClosed(ATAdInfo adInfo) {
        RewardAdLoader loader = this.host;
        // PlaybackEventTask kinds in this class: 0 for play end, 1 for play failure, 2 for close.
        TaskLauncher.launch(loader.scope, new PlaybackEventTask(loader, ad, this.placementId, (byte) 2));
    }
	
    @Override
    public final void onRewardedVideoAdFailed(AdError adError) {
        RewardAdLoader loader = this.host;
        // Load failure uses an AdEventTask overload with context holder and placement id in
        // swapped order and no kind byte; the AdError is not passed on.
        TaskLauncher.launch(loader.scope, new AdEventTask(loader, ad, config, this.placementId));
    }
	
    @Override
    public final void onRewardedVideoAdLoaded() {
        RewardAdLoader loader = this.host;
        // Only the loaded task receives this listener and the load callback.
        TaskLauncher.launch(loader.scope, new LoadedEventTask(loader, ad, placementId, config, this, callback));
    }
    
    @Override
    public final void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {
    }
	
    @Override
    public final void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {
        RewardAdLoader loader = this.host;
        TaskLauncher.launch(loader.scope, new PlaybackEventTask(loader, ad, this.placementId, (byte) 0));
    }
	
    @Override
    public final void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo adInfo) {
        RewardAdLoader loader = this.host;
        TaskLauncher.launch(loader.scope, new PlaybackEventTask(loader, ad, this.placementId, (byte) 1));
    }
	
    @Override
    public final void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
        RewardAdLoader loader = this.host;
        TaskLauncher.launch(loader.scope, new AdEventTask(loader, ad, this.placementId, config, (byte) 0));
    }
    
    public RewardVideoListenerAdapter(RewardAdLoader loader, ATRewardVideoAd rewardVideoAd, String placementId, ContextHolder contextHolder, AdLoadCallback adLoadCallback) {
        this.host = loader;
        this.ad = rewardVideoAd;
        this.placementId = placementId;
        this.config = contextHolder;
        this.callback = adLoadCallback;
    }
}
