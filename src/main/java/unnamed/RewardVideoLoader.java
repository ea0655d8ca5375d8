/*
 * Starts at most one rewarded-video load at a time for MainActivity. loadRewardVideo throws on bad
 * arguments or when a load is already pending. It answers "unavailable" through callback when the
 * loader is cancelled, the activity is finishing or destroyed, canLoad returns false, or the ad
 * object cannot be built. Otherwise it makes a new RewardVideoController the pendingLoad,
 * schedules the controller's statusCheck for its expireTime and starts the SDK load with the
 * controller as listener.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.anythink.core.api.ATAdCreateConfig;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.eldelio.client.MainActivity;

import java.util.Map;

public final class RewardVideoLoader {

    public final MainActivity activity;
    public final ReadyStateAction canLoad;
    public final ReadyStateAction clearRewardReady;
    public final LambdaInvoker callback;
    /**
     * Bound to the main looper, so statusCheck runs on the main thread whatever thread called
     * loadRewardVideo.
     */
    public final Handler mainHandler;
    /**
     * The single load in flight. While it is non-null new loads are refused, and
     * PreferenceUpdateTask compares against it to drop stale actions.
     */
    public RewardVideoController pendingLoad;
    public boolean cancelled;

    public RewardVideoLoader(MainActivity activity, ReadyStateAction canLoad, ReadyStateAction clearRewardReady,
                             LambdaInvoker callback) {
        this.activity = activity;
        this.canLoad = canLoad;
        this.clearRewardReady = clearRewardReady;
        this.callback = callback;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public final void loadRewardVideo(String userId, String taskId, String rewardValue) {
        // All three arguments must be 16 to 128 characters long. Otherwise it throws
        // IllegalStateException without invoking callback.
        if (!(16 <= userId.length() && userId.length() < 129)) {
            Preconditions.throwIllegalStateMessage("无效的激励验证参数");
            return;
        }
        if (!(16 <= taskId.length() && taskId.length() < 129)) {
            Preconditions.throwIllegalStateMessage("无效的激励验证参数");
            return;
        }
        if (!(16 <= rewardValue.length() && rewardValue.length() < 129)) {
            Preconditions.throwIllegalStateMessage("无效的激励验证参数");
            return;
        }
        // A second load while a controller is still pending is rejected through
        // Preconditions.throwIllegalStateMessage.
        if (this.pendingLoad != null) {
            Preconditions.throwIllegalStateMessage("已有广告正在加载或播放");
            return;
        }
        if (this.cancelled) {
            this.callback.invoke("unavailable", rewardValue);
            return;
        }
        Activity owner = this.activity;
        if (owner.isFinishing() || owner.isDestroyed() || !(Boolean) this.canLoad.invoke()) {
            this.callback.invoke("unavailable", rewardValue);
            return;
        }
        Object rewardAdResult;
        try {
            // A throwing constructor becomes a FailureResult and is reported as "unavailable"
            // instead of propagating.
            rewardAdResult = new ATRewardVideoAd(owner, "YOUR_PLACEMENT_ID",
                    new ATAdCreateConfig.Builder().setMultiton(true).build());
        } catch (Throwable th) {
            rewardAdResult = new FailureResult(th);
        }
        Throwable rewardAdFailure = FailureResult.exceptionOrNull(rewardAdResult);
        if (rewardAdFailure != null) {
            this.callback.invoke("unavailable", rewardValue);
            return;
        }
        ATRewardVideoAd rewardAd = (ATRewardVideoAd) rewardAdResult;
        RewardVideoController controller = new RewardVideoController(this, rewardValue, rewardAd,
                new AdInfoResolver(userId, taskId));
        ATRewardVideoAd ad = controller.rewardVideoAd;
        // Assigned before the "loading" notification, so the identity check that follows notices a
        // callback that finishes or replaces this controller.
        this.pendingLoad = controller;
        Object loadResult;
        try {
            controller.notifyCallback("loading");
            if (this.pendingLoad != controller) {
                return;
            }
            long expireTime = controller.expireTime;
            // The delay is the time left until expireTime on the elapsedRealtime clock, clamped at
            // zero. For example, an expireTime of 5000 with elapsedRealtime at 4200 gives 800 ms,
            // and an expireTime already past posts at once.
            this.mainHandler.postDelayed(controller.statusCheck, Math.max(0L, expireTime - SystemClock.elapsedRealtime()));
            try {
                rewardAd.entryAdScenario(null);
            } catch (Throwable ignored) {
            }
            rewardAd.setLocalExtra((Map) controller.adInfoResolver.localExtra);
            rewardAd.setAdListener(controller);
            // The ad's two listener setters are passed to delayController.start as bound
            // references instead of being called here.
            controller.delayController.start(new ListenerSetterRef(1, ad, ATRewardVideoAd.class,
                    "setAdMultipleLoadedListener",
                    "setAdMultipleLoadedListener(Lcom/anythink/core/api/ATAdMultipleLoadedListener;)V", 0, (byte) 2),
                    new ListenerSetterRef(1, ad, ATRewardVideoAd.class,
                    "setAdSourceStatusListener",
                    "setAdSourceStatusListener(Lcom/anythink/core/api/ATAdSourceStatusListener;)V", 0, (byte) 3));
            rewardAd.load();
            loadResult = UnitValue.INSTANCE;
        } catch (Throwable th) {
            loadResult = new FailureResult(th);
        }
        Throwable loadFailure = FailureResult.exceptionOrNull(loadResult);
        // Only an exception thrown during setup or load reaches this check. The controller is
        // finished as "unavailable" only while its state is still active, so one that a callback
        // already ended is not finished again.
        if (loadFailure != null && controller.state.isActive()) {
            controller.finish("unavailable");
        }
    }
}
