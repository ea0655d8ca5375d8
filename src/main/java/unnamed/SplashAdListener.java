/*
 * Receives splash ad SDK callbacks and queues the handled ones onto the controller's handler
 * through HandlerPoster.post. Load, show, timeout, no-fill, click and dismiss each post their own
 * runnable, while the deeplink, download-confirm and reward callbacks do nothing. Every posted
 * runnable keeps a reference to the controller, and most also keep the activity.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATNetworkConfirmInfo;
import com.anythink.core.api.AdError;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.ATSplashExListener;
import com.eldelio.client.MainActivity;

public final class SplashAdListener implements ATSplashExListener {
    public final MainActivity activity;
    public final SplashAdController controller;

    public SplashAdListener(SplashAdController controller, MainActivity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    @Override // com.anythink.splashad.api.ATSplashExListener
    public void onAdLoaded(boolean isTimeout) {
        // The timestamp is taken at callback time, so the posted callback sees when loading
        // finished rather than when it happens to run.
        long loadedAt = SystemClock.elapsedRealtime();
        SplashAdController splashAdController = this.controller;
        HandlerPoster.post(splashAdController.handler, new LoadedCallback(splashAdController, isTimeout, loadedAt, this.activity));
    }

    @Override // com.anythink.splashad.api.ATSplashExListener
    public void onDeeplinkCallback(ATAdInfo atAdInfo, boolean isSuccess) {
    }

    @Override // com.anythink.splashad.api.ATSplashExListener
    public void onDownloadConfirm(Context context, ATAdInfo atAdInfo, ATNetworkConfirmInfo atNetworkConfirmInfo) {
    }

    @Override // com.anythink.splashad.api.ATSplashExListener
    public void onAdClick(ATAdInfo atAdInfo) {
        SplashAdController splashAdController = this.controller;
        // Posts a bound reference to markClicked on the JobState that controller.state holds right
        // now. The reference is captured at this point, so if the field is later replaced, the
        // posted call still targets the old object.
        HandlerPoster.post(splashAdController.handler, new BoundMethodRef(0, splashAdController.state, JobState.class, "markClicked", "markClicked()V", 0, (byte) 5));
    }

    @Override // com.anythink.splashad.api.ATSplashExListener
    public void onAdShow(ATAdInfo atAdInfo) {
        SplashAdController splashAdController = this.controller;
        // SplashCallback serves show, timeout and no-fill alike; only the mode byte 1, 2 or 3
        // tells them apart.
        HandlerPoster.post(splashAdController.handler, new SplashCallback(splashAdController, this.activity, (byte) 1));
    }

    @Override // com.anythink.splashad.api.ATSplashExListener
    public void onSplashAdReward(ATAdInfo atAdInfo) {
    }

    @Override // com.anythink.splashad.api.ATSplashExListener
    public void onAdLoadTimeout() {
        SplashAdController splashAdController = this.controller;
        HandlerPoster.post(splashAdController.handler, new SplashCallback(splashAdController, this.activity, (byte) 2));
    }

    @Override // com.anythink.splashad.api.ATSplashExListener
    public void onNoAdError(AdError adError) {
        SplashAdController splashAdController = this.controller;
        HandlerPoster.post(splashAdController.handler, new SplashCallback(splashAdController, this.activity, (byte) 3));
    }

    @Override // com.anythink.splashad.api.ATSplashExListener
    public void onAdDismiss(ATAdInfo atAdInfo, ATSplashAdExtraInfo atSplashAdExtraInfo) {
        SplashAdController splashAdController = this.controller;
        // Unlike the other callbacks, this one hands over the listener itself and the SDK's extra
        // dismiss info, with mode 6.
        HandlerPoster.post(splashAdController.handler, new DispatchedAction(this, splashAdController, atSplashAdExtraInfo, (byte) 6));
    }
}
