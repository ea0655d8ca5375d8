/*
 * Hosts a single banner ad for Flutter in a white frame that starts invisible. It registers a
 * visibility callback on the ObservableState and invokes it once. reconcileVisibility loads or
 * releases the banner depending on isActive: the registry must be running, shown must be true and
 * the window must be visible. loadBannerIfNeeded builds a banner at the current width with a
 * 320:50 height. loadBanner starts the load with a 30 s timeout. A failure releases the banner and
 * schedules a retry on exponential backoff. All timers run on one main-looper handler, and state
 * changes are reported on the channel's "state" method.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdCreateConfig;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;
import java.util.Objects;

public final class BannerPlatformView implements PlatformView {
    /**
     * Width the current banner was built for; when it differs from width, reconcileVisibility and
     * loadBannerIfNeeded rebuild the banner.
     */
    public int loadedWidth;

    public final Context context;

    public final MethodChannel channel;

    /**
     * Its running flag is one condition of isActive, and its listeners list holds
     * visibilityCallback unless the registry was already closed.
     */
    public final ObservableState visibilityRegistry;

    public final BannerFrameLayout container;

    /**
     * Main-looper handler that runs the timeout, retry and refresh tasks and the actions posted by
     * BannerAdListener.
     */
    public final Handler handler;

    public final BackoffState backoff;

    /**
     * Last value sent on the "state" method. It starts at "hidden", so an early setState("hidden")
     * sends nothing.
     */
    public String state;

    public boolean disposed;

    public ATBannerView currentBanner;

    public boolean loading;

    /**
     * One of the three isActive conditions; it is only read in this class.
     */
    public boolean shown;

    /**
     * While true, it blocks loads, retries and the "hidden" report in releaseBanner.
     */
    public boolean suppressState;

    /**
     * Requested banner width; zero or less prevents any load.
     */
    public int width;

    /**
     * Cancelled by dispose, reconcileVisibility and loadBannerIfNeeded; it is never posted in this
     * class.
     */
    public RetryTask refreshTask;

    public RetryTask retryTask;

    /**
     * Load timeout posted by loadBanner, removed by cancelTimeout on each new load and on each
     * release.
     */
    public DispatchTask timeoutTask;

    /**
     * elapsedRealtime instant set by nextBackoffDelay; until then loadBannerIfNeeded defers a new
     * banner and schedules a retry for the remaining time.
     */
    public long nextRefreshTime;

    /**
     * Added to the registry's listeners in the constructor and removed in dispose; it is built
     * with the method name reconcileVisibility.
     */
    public final TileAction visibilityCallback;

    public BannerPlatformView(Context context, MethodChannel channel, ObservableState visibility) {
        visibility.getClass();
        this.context = context;
        this.channel = channel;
        this.visibilityRegistry = visibility;
        BannerFrameLayout bannerFrameLayout = new BannerFrameLayout(this, context);
        bannerFrameLayout.setBackgroundColor(Color.WHITE);
        bannerFrameLayout.setVisibility(View.INVISIBLE);
        this.container = bannerFrameLayout;
        this.handler = new Handler(Looper.getMainLooper());
        this.backoff = new BackoffState();
        this.state = "hidden";
        this.visibilityCallback = new TileAction(0, this, BannerPlatformView.class, "reconcileVisibility", "reconcileVisibility()V", 0, (byte) 3);
        MethodChannel.MethodCallHandler methodChannelMethodCallHandler = new DelegatingHandler(this, (byte) 7);
        channel.setMethodCallHandler(methodChannelMethodCallHandler);
        BannerFrameLayout container = this.container;
        View.OnLayoutChangeListener viewOnLayoutChangeListener = new LayoutChangeListener(this);
        container.addOnLayoutChangeListener(viewOnLayoutChangeListener);
        // With a closed registry the callback is neither registered nor invoked, so construction
        // starts no load.
        if (visibility.closed) {
            return;
        }
        visibility.listeners.add(this.visibilityCallback);
        this.visibilityCallback.invoke();
    }

    public final boolean isActive() {
        // All three must hold; a hidden window alone (getWindowVisibility not VISIBLE) is enough
        // to stop loading.
        return this.visibilityRegistry.isRunning() && this.shown && this.container.getWindowVisibility() == View.VISIBLE;
    }

    public final void cancelTimeout() {
        DispatchTask dispatchTask = this.timeoutTask;
        if (dispatchTask != null) {
            this.handler.removeCallbacks(dispatchTask);
        }
        this.timeoutTask = null;
    }

    public final void cancelRetry() {
        RetryTask retryTask = this.retryTask;
        if (retryTask != null) {
            this.handler.removeCallbacks(retryTask);
        }
        this.retryTask = null;
    }

    public final void onLoadFailed(ATBannerView bannerView) {
        // Ignores stale banners and banners that are no longer loading, for example after
        // releaseBanner cleared loading, so a late failure does not schedule an extra retry.
        if (isCurrent(bannerView) && this.loading) {
            releaseBanner();
            long nextBackoffDelay = nextBackoffDelay();
            scheduleRetry(nextBackoffDelay);
        }
    }

    @Override
    public final void dispose() {
        // Set first so that releaseBanner below skips setState and isCurrent rejects any callback
        // that arrives later.
        this.disposed = true;
        ObservableState registry = this.visibilityRegistry;
        registry.getClass();
        TileAction tileAction = this.visibilityCallback;
        tileAction.getClass();
        registry.listeners.remove(tileAction);
        this.channel.setMethodCallHandler(null);
        RetryTask retryTask = this.refreshTask;
        if (retryTask != null) {
            this.handler.removeCallbacks(retryTask);
        }
        this.refreshTask = null;
        cancelRetry();
        releaseBanner();
    }

    public final boolean isCurrent(ATBannerView bannerView) {
        // A banner counts only while this view is live and the banner is still the one held, so
        // events from a replaced banner are ignored.
        return !this.disposed && this.currentBanner == bannerView;
    }

    public final void loadBanner(ATBannerView bannerView) {
        Object resultCompanion;
        if (isActive() && isCurrent(bannerView)) {
            this.loading = true;
            cancelTimeout();
            DispatchTask dispatchTask = new DispatchTask(this, bannerView, (byte) 21);
            // The timeout is posted before loadAd and replaces any earlier one, so a load that
            // never reports back still has a deadline.
            this.handler.postDelayed(dispatchTask, 30000L);
            this.timeoutTask = dispatchTask;
            try {
                bannerView.loadAd();
                resultCompanion = UnitValue.INSTANCE;
            } catch (Throwable e) {
                resultCompanion = new FailureResult(e);
            }
            // A throw from loadAd is handled like an SDK failure: onLoadFailed releases the banner
            // and schedules a backoff retry.
            if (FailureResult.exceptionOrNull(resultCompanion) != null) {
                onLoadFailed(bannerView);
            }
        }
    }

    // Exponential backoff: 5 s doubled per attempt, capped at 60 s.
    public final long nextBackoffDelay() {
        BackoffState backoffState = this.backoff;
        backoffState.getClass();
        int attempts = backoffState.attempts;
        // Attempts 0 to 4 give 5, 10, 20, 40 and 80 s. The last is capped to 60 s, and attempts
        // saturates at 5, so the shift never exceeds 4.
        int shift = attempts <= 4 ? attempts : 4;
        long delayMs = 5000L * (1L << shift);
        int nextAttempts = attempts + 1;
        int cappedAttempts = nextAttempts > 5 ? 5 : nextAttempts;
        backoffState.attempts = cappedAttempts;
        long cappedDelayMs = delayMs > 60000L ? 60000L : delayMs;
        // Besides returning the delay, this blocks loadBannerIfNeeded until the same delay has
        // passed.
        this.nextRefreshTime = SystemClock.elapsedRealtime() + cappedDelayMs;
        return cappedDelayMs;
    }

    @Override
    public final View getView() {
        return this.container;
    }

    public final void setState(String state) {
        // Duplicate states and any change after dispose are dropped, so Flutter only sees real
        // transitions.
        if (!this.disposed && !Objects.equals(this.state, state)) {
            this.state = state;
            this.channel.invokeMethod("state", state);
        }
    }

    public final void reconcileVisibility() {
        if (!this.disposed) {
            // When inactive, pending refresh and retry tasks are cancelled and the banner is
            // destroyed, so nothing loads off-screen.
            if (!isActive()) {
                RetryTask retryTask = this.refreshTask;
                if (retryTask != null) {
                    this.handler.removeCallbacks(retryTask);
                }
                this.refreshTask = null;
                cancelRetry();
                releaseBanner();
                return;
            }
            // When active, a reload happens only if there is no banner or the width changed since
            // it was built.
            if (this.currentBanner == null || this.loadedWidth != this.width) {
                loadBannerIfNeeded();
            }
        }
    }

    public final void releaseBanner() {
        // loading is cleared first, so onLoadFailed ignores any failure reported for the banner
        // being released.
        this.loading = false;
        cancelTimeout();
        ATBannerView banner = this.currentBanner;
        if (banner != null) {
            this.currentBanner = null;
            try {
                // The listener is detached before destroy, and SDK throws are swallowed so that
                // removing the view and hiding the container always happen.
                banner.setBannerAdListener(null);
            } catch (Throwable ignored) {
            }
            this.container.removeView(banner);
            try {
                banner.destroy();
            } catch (Throwable ignored) {
            }
            this.container.setVisibility(View.INVISIBLE);
            // "hidden" is reported only when a banner actually existed.
            if (!this.disposed && !this.suppressState) {
                setState("hidden");
            }
        }
    }

    public final void loadBannerIfNeeded() {
        if (isActive() && !this.disposed && !this.suppressState && this.width > 0) {
            ATBannerView banner = this.currentBanner;
            if (banner == null || this.loadedWidth != this.width) {
                // For example, if nextRefreshTime is 12 s ahead, a retry is scheduled for 12000 ms
                // instead of building now.
                long timeUntilNextRefresh = this.nextRefreshTime - SystemClock.elapsedRealtime();
                if (timeUntilNextRefresh > 0) {
                    scheduleRetry(timeUntilNextRefresh);
                    return;
                }
                cancelRetry();
                RetryTask retryTask = this.refreshTask;
                if (retryTask != null) {
                    this.handler.removeCallbacks(retryTask);
                }
                this.refreshTask = null;
                // The old banner and any pending tasks are cleared before the replacement is
                // created.
                releaseBanner();
                // Keeps the 320x50 banner aspect ratio.
                float heightFloat = ((50.0F * this.width) / 320.0F);
                // For example, a width of 360 gives 56.25, which rounds to a height of 56.
                if (!Float.isNaN(heightFloat)) {
                    int heightInt = Math.round(heightFloat);
                    Object resultCompanion;
                    try {
                        ATBannerView newBanner = new ATBannerView(this.context);
                        this.currentBanner = newBanner;
                        int width = this.width;
                        ViewGroup.LayoutParams flParams = new FrameLayout.LayoutParams(width, heightInt, Gravity.CENTER_HORIZONTAL);
                        newBanner.setLayoutParams(flParams);
                        // Multiton mode is requested so this view gets its own banner instance for
                        // the placement.
                        ATAdCreateConfig createConfig = new ATAdCreateConfig.Builder().setMultiton(true).build();
                        newBanner.setPlacementId("YOUR_PLACEMENT_ID", createConfig);
                        int bannerWidth = this.width;
                        Integer boxedWidth = Integer.valueOf(bannerWidth);
                        // The chosen width and height are also passed to the SDK as local extras
                        // under "key_width" and "key_height".
                        Map localExtra = MapUtils.mapOf(new MapEntry("key_width", boxedWidth), new MapEntry("key_height", heightInt));
                        newBanner.setLocalExtra(localExtra);
                        newBanner.setBannerAdListener(new BannerAdListener(this, newBanner));
                        // Recorded before the load starts, so a reconcile during loading sees
                        // matching widths and does not rebuild.
                        this.loadedWidth = this.width;
                        this.container.addView(newBanner);
                        loadBanner(newBanner);
                        resultCompanion = UnitValue.INSTANCE;
                    } catch (Throwable e) {
                        resultCompanion = new FailureResult(e);
                    }
                    // A throw anywhere in construction releases the partial banner and retries
                    // with backoff, just like a failed load.
                    if (FailureResult.exceptionOrNull(resultCompanion) != null) {
                        releaseBanner();
                        long nextBackoffDelay = nextBackoffDelay();
                        scheduleRetry(nextBackoffDelay);
                    }
                } else {
                    Preconditions.throwIllegalArgument("Cannot round NaN value.");
                }
            }
        }
    }

    public final void scheduleRetry(long delayMs) {
        cancelRetry();
        // cancelRetry runs regardless, so calling this while disposed, suppressed or inactive just
        // clears the pending retry.
        if (!this.disposed && !this.suppressState && isActive()) {
            RetryTask retryTask = new RetryTask(this, (byte) 1);
            this.handler.postDelayed(retryTask, delayMs);
            this.retryTask = retryTask;
        }
    }
}
