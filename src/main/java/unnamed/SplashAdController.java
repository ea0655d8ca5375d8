/*
 * Shows a splash ad over the activity's content view within a 15 second budget. load adds a
 * clickable overlay to android.R.id.content, creates the ATSplashAd with a fetch timeout capped by
 * the budget, starts an AdLoadCollector, posts a load timeout and calls loadAd. tryShow shows the
 * ad only once the state is resumed and READY and the container is laid out and visible; otherwise
 * it retries from a pre-draw listener. finish is the single teardown path: it cancels both
 * timeouts, destroys the ad, removes the overlay and invokes onDismissed. All work is meant for
 * the main thread, where the shared handler runs the timeouts.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.anythink.splashad.api.ATSplashAd;
import com.eldelio.client.MainActivity;

import kotlin.jvm.functions.Function0;

public final class SplashAdController {

    /**
     * Starts as LOADING; tryShow moves it to SHOW_REQUESTED and finish to FINISHED.
     */
    public final JobState state;
    /**
     * Bound to the main looper, so both timeout runnables run on the UI thread.
     */
    public final Handler handler;
    /**
     * Kind 0 runnable for the overall budget, posted by startTimeout and removed in finish.
     */
    public final StateRunnable timeoutTask;
    public Function0 onDismissed;
    /**
     * elapsedRealtime at which the overall budget ends; 0 means the budget has not started.
     */
    public long deadline;
    /**
     * Non-null once load has built the overlay, which makes later load calls return early.
     */
    public FrameLayout containerLayout;
    public FrameLayout adContainer;
    public ATSplashAd splashAd;
    /**
     * Kind 1 runnable posted by load for the fetch phase, removed in finish.
     */
    public final StateRunnable loadTimeoutTask;
    /**
     * The earlier of the overall deadline and the end of the fetch timeout.
     */
    public long showDeadline;
    public AdLoadCollector adLoader;
    public PreDrawListener preDrawListener;

    public SplashAdController() {
        JobState splashState = new JobState();
        splashState.status = AdDisplayStatus.LOADING;
        this.state = splashState;
        this.handler = new Handler(Looper.getMainLooper());
        this.timeoutTask = new StateRunnable(this, (byte) 0);
        this.loadTimeoutTask = new StateRunnable(this, (byte) 1);
    }

    // Starts the overall 15 second budget for the splash ad, only once.
    public final void startTimeout() {
        if (!this.state.isFinished() && this.deadline == 0L) {
            // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or stretch the
            // budget.
            this.deadline = SystemClock.elapsedRealtime() + 15000L;
            this.handler.postDelayed(this.timeoutTask, 15000L);
        }
    }

    public final void finish() {
        // FINISHED is checked and then set before any teardown, so a callback fired during
        // teardown that calls finish again returns at once, and onDismissed runs at most once.
        if (this.state.isFinished()) {
            return;
        }
        this.state.status = AdDisplayStatus.FINISHED;
        StateRunnable timeoutRunnable = this.timeoutTask;
        Handler handler = this.handler;
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(this.loadTimeoutTask);
        AdLoadCollector adLoader = this.adLoader;
        if (adLoader != null) {
            adLoader.close();
        }
        this.adLoader = null;
        // This must run before adContainer is nulled below, because removePreDrawListener reaches
        // the observer through that view.
        removePreDrawListener();
        // Each teardown step catches its own Throwable, so one failing step does not skip the
        // rest.
        try {
            ATSplashAd splashAd = this.splashAd;
            if (splashAd != null) {
                splashAd.destroyAd();
            }
        } catch (Throwable unused) {
        }
        this.splashAd = null;
        View view = this.containerLayout;
        if (view != null) {
            try {
                // The container is hidden before it is detached.
                view.setVisibility(View.INVISIBLE);
            } catch (Throwable ignored) {
            }
            try {
                ViewParent parent = view.getParent();
                ViewGroup parentLayout = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                if (parentLayout != null) {
                    parentLayout.removeView(view);
                }
            } catch (Throwable ignored) {
            }
        }
        this.containerLayout = null;
        this.adContainer = null;
        try {
            // onDismissed runs last, after the overlay is detached and every field is cleared.
            Function0 callback = this.onDismissed;
            if (callback != null) {
                callback.invoke();
            }
        } catch (Throwable ignored) {
        }
    }

    public final void onResume(MainActivity mainActivity) {
        // An ad still LOADING when the activity resumes is abandoned rather than shown late.
        if (this.state.status == AdDisplayStatus.LOADING) {
            finish();
            return;
        }
        AdLoadCollector adLoader = this.adLoader;
        // A loader still waiting is closed, and showing is attempted with what has loaded.
        if (adLoader != null && adLoader.isWaiting()) {
            AdLoadCollector currentLoader = this.adLoader;
            if (currentLoader != null) {
                currentLoader.close();
            }
            tryShow(mainActivity);
        }
    }

    public final void tryShow(MainActivity mainActivity) {
        if (this.state.resumed && this.state.status == AdDisplayStatus.READY) {
            AdLoadCollector adLoader = this.adLoader;
            // While the loader is still waiting, it is asked to check its timeout instead of
            // showing now.
            if (adLoader != null && adLoader.isWaiting()) {
                AdLoadCollector currentLoader = this.adLoader;
                if (currentLoader != null) {
                    currentLoader.checkTimeout();
                    return;
                }
                return;
            }
            if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                // Past the overall deadline the splash ends instead of appearing late.
                if (SystemClock.elapsedRealtime() >= this.deadline) {
                    finish();
                    return;
                }
                FrameLayout frameLayout = this.adContainer;
                if (frameLayout == null) {
                    return;
                }
                // getWindowVisibility() == 0 is View.VISIBLE; the container must be attached,
                // shown and nonzero in size before show is called.
                if (frameLayout.isAttachedToWindow()
                        && frameLayout.isShown()
                        && frameLayout.getWindowVisibility() == 0
                        && frameLayout.getWidth() > 0
                        && frameLayout.getHeight() > 0) {
                    // Once the container can show, the retry listener is dropped so it cannot call
                    // tryShow again.
                    removePreDrawListener();
                    ATSplashAd splashAd = this.splashAd;
                    if (splashAd == null) {
                        return;
                    }
                    Object result;
                    try {
                        if (!splashAd.isAdReady()) {
                            finish();
                            return;
                        }
                        JobState splashState = this.state;
                        boolean readyToShow = false;
                        if (splashState.resumed && splashState.status == AdDisplayStatus.READY) {
                            readyToShow = true;
                        }
                        if (!readyToShow) {
                            return;
                        }
                        // Leaving READY before show makes any later tryShow fail its READY check,
                        // so show is requested once.
                        splashState.status = AdDisplayStatus.SHOW_REQUESTED;
                        AdLoadCollector currentLoader = this.adLoader;
                        if (currentLoader != null) {
                            currentLoader.close();
                        }
                        splashAd.show(mainActivity, frameLayout);
                        result = UnitValue.INSTANCE;
                    } catch (Throwable e) {
                        result = new FailureResult(e);
                    }
                    // Any Throwable from isAdReady, close or show becomes a FailureResult and ends
                    // the splash.
                    if (FailureResult.exceptionOrNull(result) != null) {
                        finish();
                        return;
                    }
                    return;
                }
                // Not laid out or visible yet: retry once the container is about to draw.
                if (this.preDrawListener == null) {
                    // Only one listener is registered; calls made while it is pending return
                    // without adding another.
                    PreDrawListener observer = new PreDrawListener(this, mainActivity);
                    ViewTreeObserver viewTreeObserver = frameLayout.getViewTreeObserver();
                    viewTreeObserver.addOnPreDrawListener(observer);
                    this.preDrawListener = observer;
                    return;
                }
                return;
            }
            // A finishing or destroyed activity cannot host the ad, so the splash ends.
            finish();
        }
    }

    public final void removePreDrawListener() {
        PreDrawListener preDrawWatcher = this.preDrawListener;
        if (preDrawWatcher == null) {
            return;
        }
        // The field is cleared first, so the listener is dropped even when the view or observer is
        // gone.
        this.preDrawListener = null;
        View view = this.adContainer;
        if (view == null) {
            return;
        }
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver == null) {
            return;
        }
        // A dead ViewTreeObserver throws on use, so removal happens only on an alive one.
        ViewTreeObserver aliveObserver = viewTreeObserver.isAlive() ? viewTreeObserver : null;
        if (aliveObserver == null) {
            return;
        }
        aliveObserver.removeOnPreDrawListener(preDrawWatcher);
    }

    public final void load(MainActivity mainActivity) {
        // Only one load runs: finished or already-built controllers return.
        if (this.state.isFinished() || this.containerLayout != null) {
            return;
        }
        startTimeout();
        // If the budget started earlier and is already spent, no views are created.
        if (SystemClock.elapsedRealtime() >= this.deadline) {
            finish();
            return;
        }
        FrameLayout frameLayout = new FrameLayout(mainActivity);
        frameLayout.setClickable(true);
        this.containerLayout = frameLayout;
        this.adContainer = new FrameLayout(mainActivity);
        frameLayout.addView(this.adContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((ViewGroup) mainActivity.findViewById(android.R.id.content)).addView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The remaining budget is measured again after the views are created.
        long remaining = this.deadline - SystemClock.elapsedRealtime();
        if (remaining <= 0L) {
            finish();
            return;
        }
        // The fetch timeout is capped at 3500 ms and at the remaining budget; for example, 2000 ms
        // left gives 2000, so the int cast cannot overflow.
        int fetchTimeout = (int) Math.min(3500L, remaining);
        SplashAdListener listener = new SplashAdListener(this, mainActivity);
        ATSplashAd splashAd = new ATSplashAd(mainActivity, "YOUR_SPLASH_PLACEMENT_ID", listener, fetchTimeout);
        this.splashAd = splashAd;
        SplashCallback splashCallback = new SplashCallback(this, mainActivity, (byte) 0);
        Handler handler = this.handler;
        // The collector gets the main handler and a callback bound to this controller and
        // activity.
        AdLoadCollector adLoader = new AdLoadCollector(handler, splashCallback);
        adLoader.start(
                new ListenerSetterRef(1, splashAd, ATSplashAd.class, "setAdMultipleLoadedListener",
                        "setAdMultipleLoadedListener(Lcom/anythink/core/api/ATAdMultipleLoadedListener;)V", 0, (byte) 4),
                new ListenerSetterRef(1, splashAd, ATSplashAd.class, "setAdSourceStatusListener",
                        "setAdSourceStatusListener(Lcom/anythink/core/api/ATAdSourceStatusListener;)V", 0, (byte) 5));
        this.adLoader = adLoader;
        try {
            // A failure in entryAdScenario is ignored, and loading goes ahead.
            splashAd.entryAdScenario(null);
        } catch (Throwable unused) {
        }
        long now = SystemClock.elapsedRealtime();
        this.showDeadline = Math.min(this.deadline, fetchTimeout + now);
        // For example, a 3500 ms fetch timeout with 10000 ms of budget left gives loadTimeout = 3500
        // and a load timeout after 4500 ms.
        long loadTimeout = this.showDeadline - now;
        // With no time left, the splash ends instead of posting a timeout with a delay of zero or
        // less.
        if (loadTimeout <= 0L) {
            finish();
            return;
        }
        // Load timeout plus one second of grace, never past the overall deadline.
        handler.postDelayed(
                this.loadTimeoutTask,
                Math.min(loadTimeout + 1000L, this.deadline - now));
        Object result;
        // Only a synchronous loadAd failure is caught here; it ends the splash at once.
        try {
            splashAd.loadAd();
            result = UnitValue.INSTANCE;
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        if (FailureResult.exceptionOrNull(result) != null) {
            finish();
        }
    }
}
