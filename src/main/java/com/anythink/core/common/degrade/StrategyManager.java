/*
 * Coordinates overload-guard state. It holds the sampler, guard settings, active flag and throttle
 * flags under the instance lock, derives from them a provider action and pending event batches,
 * and publishes per-domain levels and an overall action policy to listeners. Each public mutator
 * changes state and builds its results inside synchronized, then applies the action, posts batches
 * and dispatches the snapshot after releasing the lock. Level changes from the LevelProvider come
 * back in through onLevelsChanged, and a thread-local list lets beginBatch and endBatch defer
 * dispatches until a batch ends.
 */
package com.anythink.core.common.degrade;

import android.os.SystemClock;

import com.anythink.core.common.ConfigCache;
import com.anythink.core.common.StrategyListener;
import com.anythink.core.common.monitor.anr.MainThreadEvent;
import com.anythink.core.common.monitor.anr.ProbeSampler;
import com.anythink.core.common.monitor.anr.RateLimiter;
import com.anythink.core.common.monitor.anr.RequestStats;
import com.anythink.core.strategy.Placement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.LevelConfigListener;
import unnamed.TimeSource;

public final class StrategyManager {

    private static final StrategyManager INSTANCE = new StrategyManager();

    private final TimeSource clock;

    private final LevelProvider provider = new LevelProvider();

    private final LimitResolver limitResolver = new LimitResolver();

    /**
     * Per-domain action policies, rebuilt from scratch on every applyLevels call.
     */
    private final Map<Integer, ActionPolicy> levelResults = new LinkedHashMap<>();

    /**
     * Listeners are held weakly. Cleared references are pruned in addListener and skipped when a
     * snapshot is built.
     */
    private final ArrayList<WeakReference<StrategyListener>> listeners = new ArrayList<>();

    /**
     * Non-null only between beginBatch and endBatch on the same thread. While it is set, batch and
     * listener dispatches are queued instead of run.
     */
    private final ThreadLocal<ArrayList<Runnable>> pendingBatches = new ThreadLocal<>();

    private volatile boolean active;

    private ProbeSampler sampler;

    /**
     * Incremented in createSnapshot whenever the Decision's refreshed flag is set. It is passed to
     * listeners and to the heartbeat as the snapshot timestamp.
     */
    private long version;

    private OverloadGuardConfig settings = OverloadGuardConfig.empty();

    /**
     * Read without locking by request paths.
     */
    private volatile LevelConfig currentLevels = defaultLevels();

    private ActionPolicy currentDecision = ActionPolicy.none();

    private boolean enabled = true;

    private boolean visible = true;

    private boolean throttled;

    /**
     * Start and end captured when throttling begins. computeAction re-issues a pause with these
     * values while throttling lasts.
     */
    private long throttleStart;

    private long throttleEnd;

    /**
     * Registers onLevelsChanged with the provider, so provider results flow back into applyLevels.
     */
    private StrategyManager(TimeSource clock) {
        this.clock = clock;
        provider.addListener(new LevelConfigListener() {
            @Override
            public final void onResult(LevelConfig levels) {
                StrategyManager.this.onLevelsChanged(levels);
            }
        });
    }

    public StrategyManager() {
        // elapsed uses elapsed realtime and uptime uses uptime millis, each falling back to
        // another clock when the platform clock call throws.
        this(new TimeSource() {
            @Override
            public long elapsed() {
                return StrategyManager.elapsedTime();
            }

            @Override
            public long uptime() {
                try {
                    return SystemClock.uptimeMillis();
                } catch (Throwable e) {
                    return StrategyManager.elapsedTime();
                }
            }
        });
    }

    public static StrategyManager getInstance() {
        return INSTANCE;
    }

    /**
     * The sampler is stored first, so updateSettings sees it when deciding whether anything
     * changed.
     */
    public final void setConfig(ProbeSampler sampler, OverloadGuardConfig settings) {
        synchronized (this) {
            this.sampler = sampler;
        }
        updateSettings(settings);
    }

    /**
     * Rebuilds state when no sampler is bound, when the effective settings differ from the current
     * ones, or when switched-on settings meet a provider that does not accept the current sampler.
     * Otherwise it only reschedules the sampler's health run. Settings that are switched off are
     * replaced by the empty config, so a null or a switched-off argument both clear the guard.
     */
    public final void updateSettings(OverloadGuardConfig settings) {
        Action action = Action.NONE;
        ArrayList<EventBuffer.Batch> batches = new ArrayList<EventBuffer.Batch>(2);
        PendingUpdate snapshot = null;
        ProbeSampler sampler = null;
        boolean pending = false;
        boolean done = false;
        synchronized (this) {
            if (settings == null) {
                settings = OverloadGuardConfig.empty();
            }
            OverloadGuardConfig effective;
            if (settings.isSwitchOn()) {
                effective = settings;
            } else {
                effective = OverloadGuardConfig.empty();
            }
            if (this.sampler == null || !effective.equals(this.settings)
                    || (!provider.accepts(this.sampler) && effective.isSwitchOn())) {
                // New settings that are switched on but not enabled are ignored while the current
                // settings are switched on, which keeps the existing configuration.
                if (settings.isSwitchOn() && !settings.isEnabled() && this.settings.isSwitchOn()) {
                    return;
                }
                this.settings = effective;
                sampler = this.sampler;
                if (sampler == null) {
                    // With no bound sampler, the shared instance is peeked and bound.
                    sampler = ProbeSampler.peekInstance();
                }
                this.sampler = sampler;
                action = computeAction(batches);
                // A snapshot is built only when no throttle action is pending; with an active
                // action the levels are not reapplied here.
                if (!action.isActive()) {
                    snapshot = createSnapshot(applyLevels(provider.current()));
                }
                pending = provider.isPending();
                // Collects the keys of enabled domain policies, comma separated, for example 1,3.
                StringBuilder domains = new StringBuilder();
                for (Map.Entry<Integer, OverloadGuardConfig.GuardLevelPolicy> entry : this.settings.getDomainPolicies()
                        .entrySet()) {
                    OverloadGuardConfig.GuardLevelPolicy policy = entry.getValue();
                    if (policy == null || !policy.isEnabled()) {
                        continue;
                    }
                    if (domains.length() > 0) {
                        domains.append(',');
                    }
                    domains.append(entry.getKey());
                }
            } else {
                sampler = this.sampler;
                pending = provider.isPending();
                done = true;
            }
        }
        // This is reached only when this.sampler was non-null at the check above, so sampler cannot
        // be null here.
        if (done) {
            sampler.rescheduleHealthRun();
            return;
        }
        action.apply(provider);
        postBatch(batches);
        dispatchSnapshot(snapshot);
        if (sampler != null) {
            sampler.rescheduleHealthRun();
            // A pending provider also triggers a business-priority report for the configuration
            // update.
            if (pending) {
                sampler.requestReport(RateLimiter.Priority.BUSINESS, ProbeSampler.ReportReason.CONFIG_UPDATE);
            }
        }
    }

    private void resetSettings() {
        updateSettings(OverloadGuardConfig.empty());
    }

    private void applySettings(OverloadGuardConfig settings) {
        if (settings == null) {
            return;
        }
        updateSettings(settings);
    }

    public final void setActive(boolean active) {
        Action action = Action.NONE;
        ArrayList<EventBuffer.Batch> batches;
        PendingUpdate snapshot = null;
        batches = new ArrayList<EventBuffer.Batch>(2);
        synchronized (this) {
            // Setting the same value again does nothing. Otherwise provider work is recomputed
            // only when the switch is on or the provider still has work pending.
            if (this.active == active) {
                return;
            }
            this.active = active;
            if (settings.isSwitchOn() || provider.isPending()) {
                action = computeAction(batches);
                if (!action.isActive()) {
                    snapshot = createSnapshot(applyLevels(provider.current()));
                }
            }
        }
        action.apply(provider);
        postBatch(batches);
        dispatchSnapshot(snapshot);
    }

    /**
     * Throttling is on while the manager is disabled or not visible. computeThrottle returns an
     * action only when that combined state flips.
     */
    public final void setEnabled(boolean enabled) {
        Action action;
        synchronized (this) {
            this.enabled = enabled;
            action = computeThrottle(clock.elapsed());
        }
        action.apply(provider);
    }

    public final void setVisible(boolean visible) {
        Action action;
        synchronized (this) {
            this.visible = visible;
            action = computeThrottle(clock.elapsed());
        }
        action.apply(provider);
    }

    public final void onLevelsChanged(LevelConfig config) {
        PendingUpdate snapshot = null;
        synchronized (this) {
            // A config that is no longer the provider's current one is stale and is ignored.
            if (config == provider.current()) {
                snapshot = createSnapshot(applyLevels(config));
            }
        }
        dispatchSnapshot(snapshot);
    }

    /**
     * Applies only a non-null config whose timestamp matches the provider's current one. While
     * inactive, it applies only the provider's current instance itself.
     */
    private void applyLatestLevels(LevelConfig levels) {
        PendingUpdate snapshot;
        synchronized (this) {
            if (levels == null) {
                return;
            }
            if (!active && levels != provider.current()) {
                return;
            }
            if (levels.getTimestamp() != provider.current().getTimestamp()) {
                return;
            }
            snapshot = createSnapshot(applyLevels(levels));
        }
        dispatchSnapshot(snapshot);
    }

    public final void onConfigUnbound(ProbeSampler probe) {
        ArrayList<EventBuffer.Batch> batches = new ArrayList<EventBuffer.Batch>(1);
        PendingUpdate snapshot;
        synchronized (this) {
            // Acts only for the bound sampler while that sampler is not ready. It then
            // deactivates, drains every batch and republishes the levels.
            if (this.sampler != probe || probe.isReady()) {
                return;
            }
            active = false;
            batches.addAll(provider.drain());
            snapshot = createSnapshot(applyLevels(provider.current()));
        }
        postBatch(batches);
        dispatchSnapshot(snapshot);
    }

    public final void resetProvider() {
        provider.flush();
    }

    private LevelProvider getProvider() {
        return provider;
    }

    private MainThreadEvent getMainThreadEvent() {
        return provider.getMainThreadEvent();
    }

    private RequestStats getRequestStats() {
        return provider.getRequestStats();
    }

    private synchronized ActionPolicy getCurrentDecision() {
        return currentDecision;
    }

    /**
     * Returns null while inactive or when the policy mode is not WATER. Otherwise it resolves
     * limits against the last published levels.
     */
    public final Limits resolvePlacement(Placement placement) {
        if (!active) {
            return null;
        }

        PolicyManager policy = PolicyManager.getInstance();
        Category mode = policy.getState().getMode();
        if (mode != Category.WATER) {
            return null;
        }
        return LimitResolver.resolve(placement, currentLevels, mode);
    }

    /**
     * Lock-free read of the last published levels.
     */
    public final LevelConfig getCurrentLevels() {
        return currentLevels;
    }

    public final void refreshConfig() {
        ProbeSampler sampler;
        synchronized (this) {
            sampler = this.sampler;
            if (sampler == null || !provider.isPending()) {
                return;
            }
        }
        // Pauses the provider for a timeout computed from the sampler's configuration, but only
        // when a sampler is bound and the provider has pending work.
        provider.pauseFor(DegradeController.computeTimeoutMs(sampler.getConfig()));
    }

    public final void publishDecision() {
        ActionPolicy decision;
        long version;
        // Decision and version are read together under the lock, so the heartbeat gets a matching
        // pair.
        synchronized (this) {
            decision = currentDecision;
            version = this.version;
        }
        PolicyManager.getInstance().applyHeartbeat(decision, version);
    }

    public final void beginBatch() {
        // A nested call keeps the existing list, so the first endBatch on this thread runs
        // everything queued since the outermost beginBatch.
        if (pendingBatches.get() == null) {
            pendingBatches.set(new ArrayList<Runnable>());
        }
    }

    public final void endBatch() {
        ArrayList<Runnable> pending = pendingBatches.get();
        // The list is removed before running, so dispatches triggered while draining run at once
        // instead of being queued into a list that is no longer read.
        pendingBatches.remove();
        if (pending != null) {
            for (int i = 0; i < pending.size(); i++) {
                pending.get(i).run();
            }
        }
    }

    /**
     * Queues the dispatch while a thread-local batch is open and otherwise sends it at once. An
     * empty list sends nothing.
     */
    private void postBatch(final List<EventBuffer.Batch> batches) {
        if (batches.isEmpty()) {
            return;
        }
        Runnable dispatch = new Runnable() {
            @Override
            public final void run() {
                BatchSender.dispatch(batches);
            }
        };
        ArrayList<Runnable> pending = pendingBatches.get();
        if (pending != null) {
            pending.add(dispatch);
        } else {
            dispatch.run();
        }
    }

    public final synchronized void addListener(StrategyListener listener) {
        if (listener == null) {
            return;
        }
        // Walks backwards so removing cleared references does not skip entries. A listener that is
        // already present is not added twice.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            StrategyListener l = listeners.get(i).get();
            if (l == null) {
                listeners.remove(i);
            } else if (l == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<StrategyListener>(listener));
    }

    public final synchronized OverloadGuardConfig getSettings() {
        return settings;
    }

    /**
     * Resolves limits as if the mode were WATER whatever the current mode is, and reads the
     * decision and levels under the lock so that they match.
     */
    public final synchronized PlacementDecision createReport(Placement placement) {
        long now = System.currentTimeMillis();
        ActionPolicy decision = currentDecision;
        LevelConfig levels = currentLevels;
        Limits limits = LimitResolver.resolve(placement, levels, Category.WATER);
        return new PlacementDecision(now, levels, decision, limits);
    }

    /**
     * Domains 1 to 4 at their initial snapshot with timestamp 0, used until the first levels are
     * applied.
     */
    private static LevelConfig defaultLevels() {
        Map<Integer, com.anythink.core.common.degrade.Snapshot> levels
                = new LinkedHashMap<Integer, com.anythink.core.common.degrade.Snapshot>();
        for (int level = 1; level <= 4; level++) {
            levels.put(level, com.anythink.core.common.degrade.Snapshot.initial(level));
        }
        return new LevelConfig(levels, 0L);
    }

    public static long elapsedTime() {
        return readElapsedRealtime();
    }

    /**
     * Falls back to wall-clock time when the platform clock call throws.
     */
    private static long readElapsedRealtime() {
        try {
            return SystemClock.elapsedRealtime();
        } catch (Throwable e) {
            return System.currentTimeMillis();
        }
    }

    /**
     * When inactive, switched off or without an enabled domain policy, every provider batch is
     * drained and no action results. Otherwise batches are collected for the sampler and settings,
     * and while throttled the stored pause is re-issued.
     */
    private Action computeAction(List<EventBuffer.Batch> batches) {
        if (!active || !settings.isSwitchOn() || !settings.hasEnabledPolicy()) {
            batches.addAll(provider.drain());
            return Action.NONE;
        }
        batches.addAll(provider.collectFor(sampler, settings));
        if (throttled) {
            return Action.throttleBetween(throttleStart, throttleEnd);
        }
        return Action.NONE;
    }

    /**
     * Example: enabled true and visible false give throttled true. If the state was previously
     * unthrottled, this records now as the start and the current uptime as the end, and returns a
     * pause. Becoming unthrottled returns a resume at now.
     */
    private Action computeThrottle(long now) {
        boolean throttled = !enabled || !visible;
        if (throttled == this.throttled) {
            return Action.NONE;
        }
        this.throttled = throttled;
        if (throttled) {
            throttleStart = now;
            throttleEnd = clock.uptime();
            return Action.throttleBetween(throttleStart, throttleEnd);
        }
        return Action.throttleFrom(now);
    }

    /**
     * The listener list is built newest first, and dispatchSnapshot iterates it from the end, so
     * listeners are called in registration order. The decision's refreshed, notify and retry flags
     * become the update's dispatch, persist and report flags.
     */
    private PendingUpdate createSnapshot(Decision decision) {
        if (decision.refreshed) {
            version++;
        }
        ArrayList<StrategyListener> callbacks = new ArrayList<StrategyListener>(listeners.size());
        for (int i = listeners.size() - 1; i >= 0; i--) {
            StrategyListener l = listeners.get(i).get();
            if (l != null) {
                callbacks.add(l);
            }
        }
        return new PendingUpdate(decision.refreshed, decision.notify, decision.retry, version, currentDecision,
                currentLevels, callbacks);
    }

    private void dispatchSnapshot(final PendingUpdate snapshot) {
        if (snapshot == null) {
            return;
        }
        // The heartbeat is published immediately when persist is set, even if dispatch is off. The
        // cache store and listener callbacks are queued behind an open thread-local batch.
        if (snapshot.persist) {
            publishSnapshot(snapshot);
        }
        if (!snapshot.dispatch) {
            return;
        }
        boolean report = snapshot.report;
        if (report) {
            LevelRecorder.getInstance().record(snapshot.levels, snapshot.decision);
        }

        Runnable notify = new Runnable() {
            @Override
            public final void run() {
                com.anythink.core.common.ConfigCache.getInstance()
                        .store(snapshot.ratioEnabled, snapshot.timestamp);
                for (int i = snapshot.listeners.size() - 1; i >= 0; i--) {
                    snapshot.listeners.get(i).onUpdated(snapshot.timestamp);
                }
            }
        };
        ArrayList<Runnable> pending = pendingBatches.get();
        if (pending != null) {
            pending.add(notify);
        } else {
            notify.run();
        }
    }

    /**
     * currentLevels is published before policies are computed, so lock-free readers see the new
     * levels even when the decision is unchanged. A domain gets its policy's action only while
     * active, with provider work pending, a configured policy and a non-null snapshot. The overall
     * decision is active if any domain's action is active. Example: a previous none decision plus
     * one domain returning an active action sets refreshed and notify to true.
     */
    private Decision applyLevels(LevelConfig levels) {
        LevelConfig prevLevels = currentLevels;
        ActionPolicy prevDecision = currentDecision;
        currentLevels = levels;

        levelResults.clear();
        boolean refreshed = false;
        boolean decisionActive = false;
        for (Map.Entry<Integer, com.anythink.core.common.degrade.Snapshot> entry : levels.getLevels().entrySet()) {
            com.anythink.core.common.degrade.Snapshot snapshot = entry.getValue();
            ActionPolicy result = ActionPolicy.none();
            OverloadGuardConfig.GuardLevelPolicy policy = settings.getDomainPolicies().get(entry.getKey());
            if (active && provider.isPending() && policy != null && snapshot != null) {
                result = policy.getAction(snapshot.getLevel());
            }
            levelResults.put(entry.getKey(), result);
            decisionActive |= result.isActive();
        }
        currentDecision = decisionActive ? ActionPolicy.active() : ActionPolicy.none();
        refreshed |= prevDecision.isActive() != currentDecision.isActive();

        boolean sameLevels = sameLevels(prevLevels, levels);
        boolean notify = !sameLevels || refreshed;
        // The constructor receives notify first, refreshed second and the level-change flag third.
        return new Decision(notify, refreshed, !sameLevels);
    }

    /**
     * Identical instances match at once. Otherwise only domains 1 to 4 are compared, with missing
     * domains treated as initial snapshots.
     */
    private static boolean sameLevels(LevelConfig a, LevelConfig b) {
        if (a == b) {
            return true;
        }
        for (int level = 1; level <= 4; level++) {
            if (a.getLevel(level).getLevel() != b.getLevel(level).getLevel()) {
                return false;
            }
        }
        return true;
    }

    private static void publishSnapshot(PendingUpdate snapshot) {
        PolicyManager.getInstance().applyHeartbeat(snapshot.decision, snapshot.timestamp);
    }

    /**
     * Immutable instruction for the provider. NONE, like any inactive action, does nothing when
     * applied.
     */
    public static final class Action {

        static final Action NONE = new Action(false, false, 0L, 0L);

        private final boolean active;

        private final boolean reset;

        private final long value;

        private final long extra;

        private Action(boolean active, boolean reset, long value, long extra) {
            this.active = active;
            this.reset = reset;
            this.value = value;
            this.extra = extra;
        }

        public static Action throttleFrom(long now) {
            return new Action(true, false, now, 0L);
        }

        public static Action throttleBetween(long start, long end) {
            return new Action(true, true, start, end);
        }

        public final boolean isActive() {
            return active;
        }

        public final void apply(LevelProvider provider) {
            if (!active) {
                return;
            }
            // If reset is set (a throttle between start and end), the provider pauses at value.
            // Otherwise the throttle is lifted and it resumes at value.
            if (reset) {
                provider.pauseAt(value);
            } else {
                provider.resumeAt(value);
            }
        }
    }

    public static final class Decision {

        final boolean refreshed;

        final boolean notify;

        final boolean retry;

        public Decision(boolean refreshed, boolean notify, boolean retry) {
            this.refreshed = refreshed;
            this.notify = notify;
            this.retry = retry;
        }
    }

    /**
     * Captures everything dispatchSnapshot needs once the lock is released. ratioEnabled is
     * derived from the decision's active state.
     */
    public static final class PendingUpdate {

        final boolean dispatch;

        final boolean persist;

        final boolean report;

        final boolean ratioEnabled;

        final long timestamp;

        final ActionPolicy decision;

        final LevelConfig levels;

        final ArrayList<StrategyListener> listeners;

        public PendingUpdate(boolean dispatch, boolean persist, boolean report, long timestamp,
                 ActionPolicy decision, LevelConfig levels, ArrayList<StrategyListener> listeners) {
            this.dispatch = dispatch;
            this.persist = persist;
            this.report = report;
            this.ratioEnabled = decision.isActive();
            this.timestamp = timestamp;
            this.decision = decision;
            this.levels = levels;
            this.listeners = listeners;
        }
    }
}
