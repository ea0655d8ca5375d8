/*
 * Drives one rewarded-video load-and-show attempt for a placement on behalf of the host loader,
 * whose pendingLoad field marks the active controller. poll is called repeatedly, including
 * through the retry tasks, to check readiness, optionally wait, and show the ad once. finish tears
 * everything down and reports a reason string through host.callback. Every SDK listener callback
 * is forwarded as a task posted to the host's main handler. All timing uses
 * SystemClock.elapsedRealtime, with a 30 second overall deadline and a 10 second show deadline.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATNetworkConfirmInfo;
import com.anythink.core.api.ATShowConfig;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoExListener;

import kotlin.jvm.functions.Function0;

public final class RewardVideoController implements ATRewardVideoExListener {
    public final RewardVideoLoader host;
    public final String placementId;
    public final ATRewardVideoAd rewardVideoAd;
    public final AdInfoResolver adInfoResolver;
    public final RewardSession state;
    public final AdLoadCollector delayController;
    /**
     * Absolute deadline on the elapsedRealtime clock, 30 seconds after construction; poll finishes
     * with "timeout" once it has passed.
     */
    public final long expireTime;
    /**
     * Backoff for retryCheck while the ad still reports loading: 250, 500, 1000, then held at 1000
     * ms.
     */
    public long retryDelay;
    public final CloseTask retryCheck;
    public final CloseTask statusCheck;
    public final CloseTask showTimeout;
    public final DispatchTask playbackTimeout;
    public boolean canWait;
    public boolean rewardedFlag;
    /**
     * Set to the current time plus 10 seconds when show is requested, matching the delay of
     * showTimeout.
     */
    public long showDeadline;
    public boolean finished;
    public boolean deferredClose;

    public RewardVideoController(RewardVideoLoader host, String placementId, ATRewardVideoAd rewardVideoAd, AdInfoResolver adInfoResolver) {
        this.host = host;
        this.placementId = placementId;
        this.rewardVideoAd = rewardVideoAd;
        this.adInfoResolver = adInfoResolver;
        RewardSession initialState = new RewardSession();
        initialState.value = AdState.LOADING;
        this.state = initialState;
        this.delayController = new AdLoadCollector(host.mainHandler, new CallbackTask(this, (byte) 1));
        this.expireTime = SystemClock.elapsedRealtime() + 30000;
        this.retryDelay = 250;
        this.retryCheck = new CloseTask(this, (byte) 0);
        this.statusCheck = new CloseTask(this, (byte) 1);
        this.showTimeout = new CloseTask(this, (byte) 2);
        this.playbackTimeout = new DispatchTask(host, this, (byte) 13);
    }

    /**
     * Acts only while this controller is still the host's pendingLoad; clearing that field first
     * makes any later call a no-op, so a reason is reported at most once. Queued handler tasks are
     * removed before the ad is destroyed. Listener removal and destroy each swallow their own
     * errors, so the callback still fires.
     */
    public final void finish(String reason) {
        ATRewardVideoAd ad = this.rewardVideoAd;
        RewardVideoLoader manager = this.host;
        final Handler handler = manager.mainHandler;
        if (manager.pendingLoad != this) {
            return;
        }
        manager.pendingLoad = null;
        this.state.value = AdState.CLOSED;
        this.delayController.close();
        handler.removeCallbacks(this.statusCheck);
        handler.removeCallbacks(this.showTimeout);
        handler.removeCallbacks(this.retryCheck);
        if (this.deferredClose) {
            this.deferredClose = false;
            this.host.mainHandler.removeCallbacks(this.playbackTimeout);
        }
        try {
            ad.setAdListener(null);
        } catch (Throwable ignored) {
        }
        try {
            ad.destroyAd();
        } catch (Throwable ignored) {
        }
        notifyCallback(reason);
    }

    /**
     * Reports the outcome reason, one of "timeout", "unavailable", "failed" or "closed" in this
     * class, together with the placement id.
     */
    public final void notifyCallback(String reason) {
        this.host.callback.invoke(reason, this.placementId);
    }

    // Checks the ad status and shows the ad once it is ready, retrying while it is still loading.
    public final void poll() {
        CloseTask retryCheck = this.retryCheck;
        ATRewardVideoAd ad = this.rewardVideoAd;
        RewardSession state = this.state;
        // Does nothing unless the session reports itself pending.
        if (state.isPending()) {
            RewardVideoLoader manager = this.host;
            final Activity activity = manager.activity;
            final Handler handler = manager.mainHandler;
            // A cancelled host or a finishing or destroyed activity ends the attempt, because show
            // needs a live activity.
            if (manager.cancelled || activity.isFinishing() || activity.isDestroyed()) {
                finish("unavailable");
                return;
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long expireTime = this.expireTime;
            long remaining = expireTime - elapsedRealtime;
            // A passed deadline always times out; exactly zero remaining still continues when
            // rewardedFlag is set, and the later checks then end the attempt or show the ad.
            if (remaining < 0 || remaining == 0 && !this.rewardedFlag) {
                finish("timeout");
                return;
            }
            // Until rewardedFlag is set, poll returns without rescheduling itself.
            if (this.rewardedFlag) {
                // mayWait allows the retry and delay paths only while time remains and canWait is
                // false; otherwise any running delay is closed, and the ad is either shown or
                // dropped on this pass.
                boolean mayWait = !this.canWait && remaining > 0;
                AdLoadCollector delayController = this.delayController;
                if (!mayWait) {
                    delayController.close();
                }
                // When the host disallows loading, the attempt ends only if the deadline is
                // exactly reached; otherwise poll returns and relies on a later call.
                if (!(Boolean) manager.canLoad.invoke()) {
                    if (remaining == 0) {
                        finish("timeout");
                        return;
                    }
                } else {
                    // An active delay window takes precedence, and its timeout check runs instead
                    // of a new query of the ad.
                    if (delayController.isWaiting()) {
                        delayController.checkTimeout();
                        return;
                    }
                    Object result;
                    try {
                        Object status;
                        try {
                            // A throwing status check is treated as no status, so findReadyAd
                            // receives null instead of the poll aborting.
                            status = ad.checkAdStatus();
                        } catch (Throwable e) {
                            status = new FailureResult(e);
                        }
                        final ATAdStatusInfo statusInfo = (ATAdStatusInfo) (status instanceof FailureResult ? null : status);
                        ATAdInfo adInfo = AdInfoResolver.findReadyAd(this.adInfoResolver, ad, statusInfo);
                        // Any queued retry is cancelled before deciding, so at most one retryCheck
                        // is ever pending.
                        handler.removeCallbacks(retryCheck);
                        if (adInfo == null) {
                            if (mayWait
                                    && statusInfo != null
                                    && statusInfo.isLoading()) {
                                // Example: with 400 ms left and retryDelay at 1000, the retry
                                // fires after 400 ms, because the delay never exceeds the
                                // remaining time.
                                handler.postDelayed(retryCheck, Math.min(this.retryDelay, remaining));
                                this.retryDelay = Math.min(this.retryDelay << 1, 1000);
                                return;
                            }
                            finish("unavailable");
                            return;
                        } else if (mayWait
                                && delayController.startWaiting(Math.min(600, remaining))) {
                            return;
                        } else if (SystemClock.elapsedRealtime() > expireTime) {
                            finish("timeout");
                            return;
                        }
                        boolean showRequested;
                        // Only the LOADING to SHOW_REQUESTED transition leads to show, so repeated
                        // polls cannot show the ad twice.
                        if ((AdState) state.value != AdState.LOADING) {
                            showRequested = false;
                        } else {
                            state.value = AdState.SHOW_REQUESTED;
                            showRequested = true;
                        }
                        if (showRequested) {
                            handler.removeCallbacks(this.statusCheck);
                            // statusCheck is cancelled and the 10 second showTimeout is armed
                            // before show is called.
                            this.showDeadline = SystemClock.elapsedRealtime() + 10000;
                            handler.postDelayed(this.showTimeout, 10000);
                            manager.clearRewardReady.invoke();
                            // clearRewardReady runs host code first, so ownership of pendingLoad
                            // is checked again before showing.
                            if (manager.pendingLoad == this) {
                                ad.show(manager.activity,
                                        new ATShowConfig.Builder().adInfo(
                                                adInfo).build());
                                result = UnitValue.INSTANCE;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    } catch (Throwable th) {
                        result = new FailureResult(th);
                    }
                    // Errors from findReadyAd or show end the attempt; once the session has
                    // reached PLAYING or REWARDED, the reason is "closed" rather than "failed".
                    if (FailureResult.exceptionOrNull(result) != null) {
                        AdState current = (AdState) state.value;
                        finish(current != AdState.PLAYING && current != AdState.REWARDED ? "failed" : "closed");
                    }
                }
            }
        }
    }

    @Override
    public final void onDeeplinkCallback(ATAdInfo adInfo, boolean success) {
        // Each SDK callback first null-checks its arguments through getClass, which throws
        // NullPointerException on null, and then posts its work through postToMain.
        adInfo.getClass();
        postToMain(new StateAction(this.host, success));
    }

    @Override
    public final void onDownloadConfirm(Context context, ATAdInfo adInfo, ATNetworkConfirmInfo confirmInfo) {
        context.getClass();
        adInfo.getClass();
        confirmInfo.getClass();
        postToMain(new StateAction(this.host, (byte) 1));
    }

    @Override
    public final void onReward(ATAdInfo adInfo) {
        adInfo.getClass();
        postToMain(new CallbackTask(this, (byte) 4));
    }

    @Override
    public final void onRewardFailed(ATAdInfo adInfo) {
        adInfo.getClass();
        postToMain(new StateAction(this.host, (byte) 2));
    }

    @Override
    public final void onRewardedVideoAdClosed(ATAdInfo adInfo) {
        adInfo.getClass();
        postToMain(new CallbackTask(this, (byte) 2));
    }

    @Override
    public final void onRewardedVideoAdFailed(AdError adError) {
        adError.getClass();
        postToMain(new CallbackTask(this, (byte) 3));
    }

    @Override
    public final void onRewardedVideoAdLoaded() {
        postToMain(new CallbackTask(this, (byte) 0));
    }

    @Override
    public final void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {
        // Clicks, and all of the again-play and again-reward callbacks, only perform the null
        // check and trigger nothing else.
        adInfo.getClass();
    }

    @Override
    public final void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {
        adInfo.getClass();
        postToMain(new DispatchedAction(this, this.host, (byte) 5));
    }

    @Override
    public final void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo adInfo) {
        adError.getClass();
        adInfo.getClass();
        // Playback failure is routed to finishPlaybackFailure through a bound method reference
        // rather than a dedicated task.
        BoundMethodRef methodRef = new BoundMethodRef(0, this,
                RewardVideoController.class, "finishPlaybackFailure",
                "finishPlaybackFailure()V", 0, (byte) 4);
        postToMain(methodRef);
    }

    @Override
    public final void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
        adInfo.getClass();
        // The start time is captured when the SDK reports the start, not when the posted task
        // later runs on the main thread.
        PlayStartTask playStartTask = new PlayStartTask(this, SystemClock.elapsedRealtime(),
                this.host);
        postToMain(playStartTask);
    }

    /**
     * Wraps every listener action in a PreferenceUpdateTask bound to the host and this controller,
     * then posts it to the host's main handler.
     */
    public final void postToMain(Function0 action) {
        RewardVideoLoader manager = this.host;
        HandlerPoster.post(manager.mainHandler, new PreferenceUpdateTask(manager, this, action, (byte) 1));
    }

    @Override
    public final void onAgainReward(ATAdInfo adInfo) {
        adInfo.getClass();
    }

    @Override
    public final void onAgainRewardFailed(ATAdInfo adInfo) {
        adInfo.getClass();
    }

    @Override
    public final void onRewardedVideoAdAgainPlayClicked(ATAdInfo adInfo) {
        adInfo.getClass();
    }

    @Override
    public final void onRewardedVideoAdAgainPlayEnd(ATAdInfo adInfo) {
        adInfo.getClass();
    }

    @Override
    public final void onRewardedVideoAdAgainPlayFailed(AdError adError, ATAdInfo adInfo) {
        adError.getClass();
        adInfo.getClass();
    }

    @Override
    public final void onRewardedVideoAdAgainPlayStart(ATAdInfo adInfo) {
        adInfo.getClass();
    }
}
