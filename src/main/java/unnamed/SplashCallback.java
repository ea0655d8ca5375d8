/*
 * Dispatches one splash-ad event, chosen by kind, to the SplashAdController and always returns
 * Unit.
 */
package unnamed;

import com.eldelio.client.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * Splash ad events on the main thread: kind 0 ends the wait for other ad sources, 1 the ad is
 * shown, 2 the load timed out, 3 there is no ad.
 */
public final class SplashCallback implements Function0 {
    public final byte kind;
    public final SplashAdController controller;
    public final MainActivity activity;

    public SplashCallback(SplashAdController controller, MainActivity activity, byte kind) {
        this.kind = kind;
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        SplashAdController controller = this.controller;
        switch (this.kind) {
            case 0:
                // The activity is passed along so tryShow can present the ad.
                controller.tryShow(this.activity);
                break;
            case 1: {
                JobState state = controller.state;
                // A show reported after finish leaves the splash finished. Otherwise the listener
                // sends "ready" now that the ad covers the screen.
                if (!state.isFinished()) {
                    // The status is set before the listener runs, so the listener already sees
                    // DISPLAYED.
                    state.status = AdDisplayStatus.DISPLAYED;
                    Function0 listener = controller.onDismissed;
                    if (listener != null) {
                        listener.invoke();
                    }
                }
                break;
            }
            // Kinds 2 and 3, and any other value, all finish the splash.
            default:
                controller.finish();
                break;
        }
        return UnitValue.INSTANCE;
    }
}
