/*
 * Applies one splash load result to the controller, using the timeout flag and load time captured
 * when the SDK reported the load.
 */
package unnamed;

import com.eldelio.client.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * The splash ad has loaded. A load the SDK reports as late (after its load timeout) ends the
 * splash; otherwise the ad is READY, other sources get until the show deadline (counted from when
 * the SDK reported the load), and the ad is shown.
 */
public final class LoadedCallback implements Function0 {
    public final SplashAdController controller;
    public final boolean isTimeout;
    public final long loadedAt;
    public final MainActivity activity;

    public LoadedCallback(SplashAdController controller, boolean isTimeout, long loadedAt, MainActivity activity) {
        this.controller = controller;
        this.isTimeout = isTimeout;
        this.loadedAt = loadedAt;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        SplashAdController controller = this.controller;
        // Only a load that is still awaited counts.
        if (controller.state.status == AdDisplayStatus.LOADING) {
            if (this.isTimeout) {
                // A late load goes straight to finish, skipping READY and any show.
                controller.finish();
            } else {
                controller.state.status = AdDisplayStatus.READY;
                AdLoadCollector adLoader = controller.adLoader;
                if (adLoader != null) {
                    // Example: a show deadline of 5000 and a load at 3200 give the other sources
                    // 1800 more, in the same clock units as both values.
                    adLoader.startWaiting(controller.showDeadline - this.loadedAt);
                }
                // tryShow runs even when there is no collector, right after the state becomes
                // READY.
                controller.tryShow(this.activity);
            }
        }
        return UnitValue.INSTANCE;
    }
}
