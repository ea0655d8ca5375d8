/*
 * Holds the ad state of one activity and wires the splash controller and the rewarded-video loader
 * back to it through ReadyStateAction and LambdaInvoker callbacks. The lifecycle flags are set
 * from outside. updateVisibility folds them into the shell visibility that the banners observe,
 * and each state-changing method here ends by calling it. maybeInitializeAds starts the SDK first
 * and loads the splash only if that succeeds.
 */
package unnamed;

import com.eldelio.client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * The ad surfaces of one MainActivity (its controller): the splash and rewarded channels, the shell
 * visibility that the banner views follow, the splash controller and the rewarded-video loader.
 */
public final class AppState {
    public final MainActivity activity;
    public MethodChannel splashChannel;
    public MethodChannel rewardedChannel;
    public final ObservableState shellVisibility = new ObservableState();
    public final SplashAdController splashController = new SplashAdController();
    public final RewardVideoLoader rewardLoader;
    // Set from the release check (DelayedAction kind 0): the ads may start.
    public boolean started;
    public boolean resumed;
    public boolean windowFocused;
    public boolean destroyed;
    // The shell was stopped since the last resume.
    public boolean stopped;
    // A reward load remains that is not on screen; cleared right before a reward is shown.
    public boolean rewardReady;
    public boolean readySent;

    public AppState(MainActivity activity) {
        this.activity = activity;
        // The loader also gets two ReadyStateAction callbacks (kinds 0 and 1) and a LambdaInvoker,
        // all bound back to this state. The kind of each callback decides which event it handles.
        this.splashController.onDismissed = new ReadyStateAction(this, (byte) 2);
        this.rewardLoader = new RewardVideoLoader(activity, new ReadyStateAction(this, (byte) 0),
                new ReadyStateAction(this, (byte) 1), new LambdaInvoker(this, (byte) 0));
    }

    /**
     * Once the release check passed: starts the ad SDK (once per process), then the splash ad. If
     * the SDK fails to start, the ads stay off.
     */
    public final void maybeInitializeAds() {
        try {
            AdSdkInitializer.instance.initialize(this.activity);
        } catch (Throwable error) {
            this.started = false;
            updateVisibility();
            return;
        }
        this.splashController.load(this.activity);
        // Visibility is refreshed after the load so the banners and any held reward load see the
        // current flags.
        updateVisibility();
    }

    /**
     * Only a resume after a stop reaches the splash controller, so the first resume leaves a
     * loading splash alone.
     */
    public final void onShellResumed() {
        if (this.stopped) {
            this.stopped = false;
            this.splashController.onResume(this.activity);
        }
    }

    public final void onShellStopped() {
        // Sets the flag that the next onShellResumed consumes. Visibility is recomputed here
        // although resumed itself is not changed.
        this.stopped = true;
        updateVisibility();
    }

    /**
     * The banners run while the ads are started and the shell is resumed and focused. A reward
     * load that was held back (poll does not reschedule itself) is checked again once it may show.
     */
    public final void updateVisibility() {
        // All four conditions are needed: with started, resumed and focused true but destroyed
        // also true, the banners stay inactive.
        this.shellVisibility.setActive(this.started && this.resumed && this.windowFocused && !this.destroyed);
        RewardVideoController pending = this.rewardLoader.pendingLoad;
        // canLoad returns a boxed Boolean that is unboxed here. The pending load is polled only
        // when the loader allows loading at this moment.
        if (pending != null && (Boolean) this.rewardLoader.canLoad.invoke()) {
            pending.poll();
        }
    }
}
