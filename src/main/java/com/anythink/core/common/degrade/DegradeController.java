/*
 * Keeps a per-domain overload level that rises when configured metrics cross their enter
 * thresholds often enough and falls one step at a time once they stay within exit thresholds.
 * Request samples are turned into named metrics by collectMetrics and drive domains 1 to 3 through
 * advanceLevel. Main-thread events drive domain 4: timeouts promote it directly, and completed
 * responses feed lag into the same threshold logic, with event ids deduplicated through
 * lastEventId, pendingTimeouts and completedTimeouts. Each entry point starts with resetTickState,
 * mutates the shared LevelState map and events list, then wraps a fresh snapshot. pause bumps
 * epoch and updateConfig swaps sessionId, so samples or events stamped with an old epoch or
 * session are dropped.
 */
package com.anythink.core.common.degrade;

import com.anythink.core.common.degrade.OverloadGuardConfig.GuardLevelPolicy;
import com.anythink.core.common.degrade.OverloadGuardConfig.ThresholdRange;
import com.anythink.core.common.degrade.OverloadGuardConfig.TransitionTiming;
import com.anythink.core.common.monitor.anr.MainThreadEvent;
import com.anythink.core.common.monitor.anr.RequestStats;
import com.anythink.core.common.monitor.anr.TimeoutPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.Clock;

/**
 * Tracks an overload level from 0 to 3 for each of four domains: 1 for queue wait and reject rate,
 * 2 for process CPU, 3 for memory and 4 for the main thread. Every entry point returns a LevelShift
 * holding the snapshot and the transitions made during that call.
 */
public final class DegradeController {

    /**
     * A pause longer than this discards breach counts and accumulated recovery time when resume is
     * called.
     */
    private static final long RECOVERY_WINDOW_MS = 30_000L;
    private static final int LEVEL_COUNT = 4;
    /**
     * Lower bound for the soft timeout in computeTimeoutMs.
     */
    private static final long DEFAULT_WINDOW_MS = 30_000L;
    /**
     * Added to every computed timeout, and also the maximum age a completed response may have
     * before onMainThreadEvent ignores it.
     */
    private static final long LAG_COMPENSATION_MS = 10_000L;
    /**
     * Wall-clock time is used only for transition timestamps; all level timing uses the now
     * arguments passed by callers.
     */
    private static final Clock DEFAULT_CLOCK = new Clock() {
        @Override
        public final long now() {
            return System.currentTimeMillis();
        }
    };

    /**
     * Keys 1 to 4 are inserted in order, and resetLevel later calls put with an existing key,
     * which keeps the LinkedHashMap position, so snapshots always list domains in id order.
     */
    private final Map<Integer, LevelState> levels = new LinkedHashMap<>();
    /**
     * Ids of TIMEOUT events processed before their response arrived; the matching response removes
     * the id and then does not promote again.
     */
    private final Set<Long> pendingTimeouts = new java.util.HashSet<>();
    /**
     * Ids of responses that arrived already flagged timedOut before their TIMEOUT event; the late
     * TIMEOUT consumes the id and may still promote.
     */
    private final Set<Long> completedTimeouts = new java.util.HashSet<>();
    /**
     * Transitions recorded during the current call only; cleared by resetTickState and copied into
     * each LevelShift.
     */
    private final List<LevelTransition> events = new java.util.ArrayList<>();
    private final Clock clock;
    private OverloadGuardConfig config;
    private long sessionId;
    private long windowMs;
    /**
     * Incremented on every pause; samples and events carrying any other value are ignored.
     */
    private long epoch;
    /**
     * Highest level across all domains at the start of the current call, reported by LevelShift.
     */
    private int previousLevel;
    private boolean paused;
    private long pausedAt;
    /**
     * Reject-rate baseline: the reject total and timestamp of the last accepted available sample,
     * valid only when hasPreviousSample is true.
     */
    private boolean hasPreviousSample;
    private long lastSampleTime;
    private long lastRejectTotal;
    /**
     * Set by updateConfig and pause, cleared at the end of the next accepted request sample; while
     * set, CPU usage is treated as invalid and as a gate metric.
     */
    private boolean cpuUnavailable;
    private boolean rejectRateUnavailable;
    /**
     * Highest positive response id seen; responses at or below it are treated as duplicates.
     */
    private long lastEventId;

    private DegradeController(OverloadGuardConfig config) {
        this(config, 0L, 0L, DEFAULT_CLOCK);
    }

    /**
     * A null config or clock is replaced by the empty config or the system clock; every domain
     * starts at level 0 in STABLE, with epoch 0 and not paused.
     */
    public DegradeController(OverloadGuardConfig config, long sessionId, long windowMs, Clock clock) {
        this.config = config == null ? OverloadGuardConfig.empty() : config;
        this.sessionId = sessionId;
        this.clock = clock == null ? DEFAULT_CLOCK : clock;
        for (int levelId = 1; levelId <= LEVEL_COUNT; levelId++) {
            levels.put(levelId, new LevelState(levelId));
        }
        this.windowMs = windowMs;
    }

    /**
     * Example: soft 5000, hard 2000 and normal bound 40000 give soft = max(30000, 5000) = 30000,
     * then max(30000, 40000 + 2000) = 42000, plus 10000 = 52000. A null policy returns 0.
     */
    public static long computeTimeoutMs(TimeoutPolicy policy) {
        if (policy == null) {
            return 0L;
        }
        long soft = Math.max(DEFAULT_WINDOW_MS, policy.getSoftTimeoutMs());
        int hard = policy.getHardTimeoutMs();
        long timeout = Math.max(soft, policy.getNormalBoundMs() + hard);
        return timeout + LAG_COMPENSATION_MS;
    }

    public final LevelConfig getSnapshot() {
        return buildSnapshot();
    }

    /**
     * resetTickState runs first so previousLevel reflects the levels under the old config. A
     * domain that is switched off, has no policy or has a disabled policy is reset to level 0 and
     * records config_reset; an enabled domain keeps its level but loses breach counts and recovery
     * progress. epoch is not changed here.
     */
    public final LevelShift updateConfig(OverloadGuardConfig nextConfig, long nextSessionId, long newWindowMs, long now) {
        resetTickState();
        this.config = nextConfig == null ? OverloadGuardConfig.empty() : nextConfig;
        this.sessionId = nextSessionId;
        boolean changed = false;
        for (int levelId = 1; levelId <= LEVEL_COUNT; levelId++) {
            GuardLevelPolicy policy = this.config.getDomainPolicies().get(levelId);
            if (!this.config.isSwitchOn() || policy == null || !policy.isEnabled()) {
                changed |= resetLevel(levelId, now);
            } else {
                LevelState state = levels.get(levelId);
                state.resetRecovering();
            }
            // levels.get runs after resetLevel may have replaced the entry, so freshly reset
            // domains are also marked PAUSED while paused.
            if (paused) {
                levels.get(levelId).state = Snapshot.Phase.PAUSED;
            }
        }
        // The reject baseline is cleared, so the first sample under the new config has no reject
        // rate and treats it as a gate metric.
        lastRejectTotal = 0L;
        lastSampleTime = 0L;
        hasPreviousSample = false;
        cpuUnavailable = true;
        // Timeout id bookkeeping starts over together with lastEventId, so ids from before the
        // update are not matched against later ones.
        pendingTimeouts.clear();
        completedTimeouts.clear();
        lastEventId = 0L;
        this.windowMs = newWindowMs;
        return buildDecision(changed);
    }

    public final long getEpoch() {
        return epoch;
    }

    /**
     * Samples that arrive while paused, are null, or carry another session or epoch return the
     * current snapshot with changed false and do not touch the reject baseline.
     */
    public final LevelShift onRequestSample(RequestStats sample, long now) {
        resetTickState();
        if (paused || sample == null || !isCurrentSession(sample.sessionId)) {
            return buildDecision(false);
        }
        if (sample.epoch != epoch) {
            return buildDecision(false);
        }
        Map<String, MetricSample> metrics = collectMetrics(sample);
        boolean changed = false;
        // Domain 4 is skipped because it is driven only by main-thread events.
        for (int levelId = 1; levelId <= LEVEL_COUNT; levelId++) {
            if (levelId == 4) {
                continue;
            }
            LevelState state = levels.get(levelId);
            changed |= advanceLevelDefault(state, metrics, now, sample);
        }
        // Strikes are updated after levels are evaluated, so isWithinThresholds in this sample
        // sees strike state from earlier samples only.
        for (int levelId = 1; levelId <= LEVEL_COUNT; levelId++) {
            if (levelId == 4) {
                continue;
            }
            LevelState state = levels.get(levelId);
            GuardLevelPolicy policy = config.getDomainPolicies().get(levelId);
            trackStrikes(state, policy, metrics, sample);
        }
        // Both unavailability flags are cleared only after evaluation, so the first sample after a
        // reset or pause still treats CPU usage and reject rate as gate metrics.
        cpuUnavailable = false;
        rejectRateUnavailable = false;
        // The status line is built only when no domain changed level in this sample.
        if (!changed) {
            buildStatusLine(metrics);
        }
        return buildDecision(changed);
    }

    // Builds a per-domain status summary; the text is not used further.
    private void buildStatusLine(Map<String, MetricSample> metrics) {
        StringBuilder statusBuilder = new StringBuilder();
        for (int levelId = 1; levelId <= LEVEL_COUNT; levelId++) {
            if (statusBuilder.length() > 0) {
                statusBuilder.append(' ');
            }
            LevelState state = levels.get(levelId);
            statusBuilder.append("d").append(levelId).append("=")
                    .append("lv").append(state.level)
                    .append(' ');
            if (levelId == 1) {
                statusBuilder.append("oldest_wait_ms=").append(formatMetric(metrics, "oldest_wait_ms", false))
                        .append(" reject_rate=").append(formatMetric(metrics, "reject_rate", true));
            } else if (levelId == 2) {
                statusBuilder.append("process_cpu_usage=").append(formatMetric(metrics, "process_cpu_usage", false));
            } else if (levelId == 3) {
                statusBuilder.append("headroom=").append(formatMetric(metrics, "system_memory_headroom", false))
                        .append(" low_memory=").append(formatMetric(metrics, "low_memory", false));
            } else {
                statusBuilder.append("timeout=").append(formatMetric(metrics, "main_thread_timeout", false))
                        .append(" lag=").append(formatMetric(metrics, "main_thread_lag", false));
            }
        }
    }

    /**
     * TIMEOUT events go to promoteOnTimeout; completed RESPONSE events are deduplicated,
     * age-checked and evaluated as lag; any other event kind returns the snapshot unchanged.
     */
    public final LevelShift onMainThreadEvent(MainThreadEvent event, long now) {
        resetTickState();
        if (paused || event == null || !isCurrentSession(event.sessionId)) {
            return buildDecision(false);
        }
        if (event.epoch != epoch) {
            return buildDecision(false);
        }
        int level = 4;
        LevelState state = levels.get(level);
        if (event.kind == MainThreadEvent.EventKind.TIMEOUT) {
            boolean changed = promoteOnTimeout(state, event, now);
            return buildDecision(changed);
        }
        if (event.kind == MainThreadEvent.EventKind.RESPONSE && event.completed) {
            boolean skipAdvance = false;
            long eventId = event.eventId;
            // Ids of zero or below skip all deduplication and timeout matching.
            if (eventId > 0L) {
                // A repeated or out-of-order response id is dropped before any metrics are
                // evaluated.
                if (eventId <= lastEventId) {
                    return buildDecision(false);
                }
                lastEventId = eventId;
                // A response for an already reported timeout does not promote again.
                boolean wasPending = pendingTimeouts.remove(eventId);
                if (wasPending) {
                    skipAdvance = true;
                } else if (event.timedOut) {
                    GuardLevelPolicy dedupePolicy = config.getDomainPolicies().get(level);
                    if (dedupePolicy != null && dedupePolicy.isEnabled()) {
                        Map<Integer, ThresholdRange> timeoutThresholds = dedupePolicy.getThresholds().get("main_thread_timeout");
                        if (timeoutThresholds != null && !timeoutThresholds.isEmpty()) {
                            completedTimeouts.add(event.eventId);
                        }
                    }
                }
            }
            // The dispatch time is preferred and the post time is the fallback; when both are zero
            // or below, no age check is done.
            long startTime = event.dispatchTimeMs;
            if (startTime <= 0L) {
                startTime = event.postTimeMs;
            }
            // Responses that started more than LAG_COMPENSATION_MS (10000 ms) ago are ignored for
            // strikes and levels, although the id bookkeeping above has already run.
            if (startTime > 0L && now - startTime > LAG_COMPENSATION_MS) {
                return buildDecision(false);
            }
            Map<String, MetricSample> metrics = new LinkedHashMap<>();
            metrics.put("main_thread_lag", new MetricSample(event.lagMs, true));
            // A completed response reports timeout 0, which clears breach counts at levels where
            // this value does not reach the enter threshold and lets the timeout metric pass exit
            // checks.
            metrics.put("main_thread_timeout", new MetricSample(0.0, true));
            GuardLevelPolicy policy = config.getDomainPolicies().get(level);
            // The null sample makes countsAsStrike return false, so missing metrics in this domain
            // do not strike; lag and timeout are valid here and clear their strikes.
            trackStrikes(state, policy, metrics, null);
            // When the response matched a pending timeout, promotion is suppressed, but breach
            // counting and recovery still run.
            boolean changed = advanceLevel(state, metrics, now, event, !skipAdvance);
            return buildDecision(changed);
        }
        return buildDecision(false);
    }

    /**
     * Returns false without changes when domain 4 is disabled or has no timeout thresholds, and
     * also for a duplicate id that has no completed-timeout entry to consume.
     */
    private boolean promoteOnTimeout(LevelState state, MainThreadEvent event, long now) {
        GuardLevelPolicy policy = config.getDomainPolicies().get(state.levelId);
        if (policy == null || !policy.isEnabled()) {
            return false;
        }
        Map<Integer, ThresholdRange> timeouts = policy.getThresholds().get("main_thread_timeout");
        if (timeouts == null || timeouts.isEmpty()) {
            return false;
        }
        // The highest level that defines a timeout threshold is the promotion target.
        int target = 0;
        // Example: thresholds keyed at levels 1 and 2 give target 2; keys outside 1 to 3 are not
        // considered.
        for (int levelId = 1; levelId <= 3; levelId++) {
            if (timeouts.get(levelId) != null) {
                target = levelId;
            }
        }
        // A new id is recorded as pending even if no promotion follows; an id at or below
        // lastEventId proceeds only by consuming its completedTimeouts entry, so that path runs
        // once per id.
        if (event.eventId > 0L) {
            if (event.eventId <= lastEventId) {
                if (!completedTimeouts.remove(event.eventId)) {
                    return false;
                }
            } else {
                pendingTimeouts.add(event.eventId);
            }
        }
        // Every accepted timeout stops recovery and discards accumulated recovery time, even when
        // the level is already at or above the target.
        state.recoverStart = -1L;
        state.recoveryMs = 0L;
        state.state = Snapshot.Phase.STABLE;
        state.metricNames.add("main_thread_timeout");
        int prevLevel = state.level;
        if (target <= prevLevel) {
            return false;
        }
        long prevEnteredAt = state.enteredAt;
        state.level = target;
        state.enteredAt = now;
        state.state = Snapshot.Phase.STABLE;
        // On promotion the triggering metrics are replaced by main_thread_timeout alone.
        state.metricNames = new LinkedHashSet<>(java.util.Collections.singleton("main_thread_timeout"));
        state.reason = "main_thread_timeout";
        // Breach counts up to the new level are cleared, so further promotion needs fresh
        // breaches.
        state.clearLevelCounters(state.level);
        Map<String, MetricSample> metrics = new LinkedHashMap<>();
        metrics.put("main_thread_timeout", new MetricSample(1.0, true));
        recordTransition(state, prevLevel, prevEnteredAt, "timeout_promote", metrics, now);
        return true;
    }

    /**
     * Checks the enabled domain 4 policy for main_thread_timeout thresholds.
     */
    private boolean hasTimeoutThresholds() {
        GuardLevelPolicy policy = config.getDomainPolicies().get(LEVEL_COUNT);
        if (policy != null && policy.isEnabled()) {
            Map<Integer, ThresholdRange> timeouts = policy.getThresholds().get("main_thread_timeout");
            return timeouts != null && !timeouts.isEmpty();
        }
        return false;
    }

    /**
     * Repeated calls do nothing. The epoch bump invalidates samples and events already in flight.
     * Levels are kept, and recoverStart is cleared while recoveryMs is kept, so recovery time
     * earned before the pause carries over but the pause itself does not count. A negative now is
     * clamped to 0.
     */
    public final void pause(long now) {
        if (paused) {
            return;
        }
        paused = true;
        pausedAt = Math.max(0L, now);
        epoch++;
        lastEventId = 0L;
        pendingTimeouts.clear();
        completedTimeouts.clear();
        cpuUnavailable = true;
        hasPreviousSample = false;
        for (LevelState state : levels.values()) {
            state.recoverStart = -1L;
            state.state = Snapshot.Phase.PAUSED;
        }
    }

    /**
     * Example: paused at 10000 and resumed at 45000 gives 35000, which is above 30000, so every
     * domain loses its breach counts and recovery time; a shorter pause keeps them.
     */
    public final void resume(long now) {
        if (!paused) {
            return;
        }
        long duration = Math.max(0L, now - pausedAt);
        if (duration > RECOVERY_WINDOW_MS) {
            for (LevelState state : levels.values()) {
                state.resetRecovering();
            }
        }
        paused = false;
        // Phases are restored from levels alone, because the pause overwrote each phase with
        // PAUSED.
        for (LevelState state : levels.values()) {
            state.state = state.level > 0 ? Snapshot.Phase.RECOVERING : Snapshot.Phase.STABLE;
        }
    }

    /**
     * The argument, clamped at 0, becomes windowMs, which widens the breach window in advanceLevel
     * through max with the policy's maximum sample interval.
     */
    public final void updateWindowMs(long now) {
        long newWindowMs = Math.max(0L, now);
        if (newWindowMs != windowMs) {
            windowMs = newWindowMs;
        }
    }

    /**
     * Resets every domain to a new level 0 state and records config_reset for each domain that was
     * above 0; changed is true if any was.
     */
    public final LevelShift onTick(long now) {
        resetTickState();
        boolean changed = false;
        for (int levelId = 1; levelId <= LEVEL_COUNT; levelId++) {
            changed |= resetLevel(levelId, now);
        }
        return buildDecision(changed);
    }

    /**
     * Immutable result of one entry point: the snapshot after the call, the highest level before
     * it, and the transitions made during it.
     */
    public static final class LevelShift {
        private final LevelConfig snapshot;
        private final boolean changed;
        private final int previousLevel;
        private final List<LevelTransition> events;

        public LevelShift(LevelConfig snapshot, boolean changed, int previousLevel, List<LevelTransition> events) {
            this.snapshot = snapshot;
            this.changed = changed;
            this.previousLevel = previousLevel;
            // The copy is needed because the controller clears its own events list at the start of
            // the next call.
            this.events = Collections.unmodifiableList(new ArrayList<>(events));
        }

        public final LevelConfig getSnapshot() {
            return snapshot;
        }

        public final boolean isChanged() {
            return changed;
        }

        public final int getPreviousLevel() {
            return previousLevel;
        }

        /**
         * True when the highest level differs from the value taken at the start of the call.
         */
        private boolean isLevelChanged() {
            return previousLevel != snapshot.getMaxLevel();
        }

        public final int getSnapshotLevel() {
            return snapshot.getMaxLevel();
        }

        public final List<LevelTransition> getEvents() {
            return events;
        }
    }

    /**
     * Runs at the start of every entry point. previousLevel records the highest level before the
     * call, and transitions from the previous call are dropped.
     */
    private void resetTickState() {
        previousLevel = buildSnapshot().getMaxLevel();
        events.clear();
    }

    /**
     * A new snapshot is built on every call, and events are copied by the LevelShift constructor.
     */
    private LevelShift buildDecision(boolean changed) {
        return new LevelShift(buildSnapshot(), changed, previousLevel, events);
    }

    /**
     * A value with validity flags: valid is forced false for NaN or infinite values, and stale
     * marks a reject rate with zero elapsed time.
     */
    public static final class MetricSample {
        final double value;
        final boolean valid;
        final boolean stale;

        public MetricSample(double value, boolean valid) {
            this(value, valid, false);
        }

        public MetricSample(double value, boolean valid, boolean stale) {
            this.value = value;
            // Invalid values are skipped by breach counting, copyMetric and formatMetric.
            this.valid = valid && !Double.isNaN(value) && !Double.isInfinite(value);
            this.stale = stale;
        }
    }

    /**
     * Mutable state for one domain. The per-level arrays have LEVEL_COUNT entries indexed by level
     * 1 to 3, with index 0 unused. enteredAt and recoverStart use -1 for unset, and recoveryMs
     * holds recovery time accumulated across samples.
     */
    public static final class LevelState {
        final int levelId;
        Snapshot.Phase state = Snapshot.Phase.STABLE;
        int level;
        Set<String> metricNames = new LinkedHashSet<>();
        String reason;
        Object triggerValue;
        long enteredAt = -1L;
        long lastTransitionAt = -1L;
        int[] breachCounts = new int[LEVEL_COUNT];
        long[] lastBreachAt = new long[]{-1L, -1L, -1L, -1L};
        long recoverStart = -1L;
        long recoveryMs;
        /**
         * strikes counts consecutive missing samples per metric; strikeSet holds the metrics that
         * reached three.
         */
        final Map<String, Integer> strikes = new HashMap<>();
        final Set<String> strikeSet = new java.util.HashSet<>();

        public LevelState(int levelId) {
            this.levelId = levelId;
        }

        // A metric that is missing three times in a row is remembered as struck.
        private void countStrike(String name, GuardLevelPolicy policy) {
            // Example: a metric missing in three samples in a row counts 1, 2, 3 and joins
            // strikeSet on the third; a valid sample in between clears it through clearStrike.
            if (name == null) {
                return;
            }
            int count = strikes.containsKey(name) ? strikes.get(name) + 1 : 1;
            strikes.put(name, count);
            if (count >= 3 && strikeSet.add(name)) {
                if (policy != null) {
                    for (String metric : policy.getThresholds().keySet()) {
                        if (!strikeSet.contains(metric)) {
                            return;
                        }
                    }
                }
            }
        }

        private void clearStrike(String name) {
            if (name == null) {
                return;
            }
            strikes.remove(name);
            strikeSet.remove(name);
        }

        private boolean hasStrike(String name) {
            return name != null && strikeSet.contains(name);
        }

        /**
         * Keeps the level but drops breach counts and recovery progress, with the phase set from
         * the level.
         */
        public final void resetRecovering() {
            clearCounters();
            state = level > 0 ? Snapshot.Phase.RECOVERING : Snapshot.Phase.STABLE;
        }

        public final Snapshot snapshot() {
            return new Snapshot(
                    levelId,
                    level,
                    state,
                    metricNames,
                    reason,
                    triggerValue,
                    enteredAt,
                    breachCounts,
                    recoverStart,
                    recoveryMs,
                    lastTransitionAt
            );
        }

        /**
         * Replaces the arrays with new ones instead of zeroing them in place.
         */
        public final void clearCounters() {
            breachCounts = new int[LEVEL_COUNT];
            lastBreachAt = new long[]{-1L, -1L, -1L, -1L};
            recoverStart = -1L;
            recoveryMs = 0L;
        }

        /**
         * Clears levels 1 to levelId and keeps higher ones; example: levelId 2 clears indexes 1
         * and 2 and keeps 3. levelId must be at most 3 to stay inside the arrays.
         */
        public final void clearLevelCounters(int levelId) {
            for (int index = 1; index <= levelId; index++) {
                breachCounts[index] = 0;
                lastBreachAt[index] = -1L;
            }
            recoverStart = -1L;
            recoveryMs = 0L;
        }
    }

    // Counts samples in which a configured metric is missing; a valid sample clears the count.
    private void trackStrikes(LevelState state, GuardLevelPolicy policy, Map<String, MetricSample> metrics, RequestStats sample) {
        // Only metrics named in the policy thresholds are tracked; a disabled or missing policy
        // leaves strikes unchanged.
        if (state == null || policy == null || !policy.isEnabled()) {
            return;
        }
        for (String metricName : policy.getThresholds().keySet()) {
            MetricSample metric = metrics.get(metricName);
            if (metric == null || !metric.valid) {
                if (countsAsStrike(metricName, metric, sample)) {
                    state.countStrike(metricName, policy);
                }
                continue;
            }
            state.clearStrike(metricName);
        }
    }

    /**
     * When the whole sample has no stats, every missing metric strikes. Otherwise reject rate and
     * headroom never strike, CPU strikes only when not flagged unavailable and the sample reports
     * invalid CPU, and low_memory strikes when memory info is invalid. Any other name, and any
     * call with a null sample, returns false.
     */
    private boolean countsAsStrike(String name, MetricSample metric, RequestStats sample) {
        if (metric != null && metric.valid) {
            return false;
        }
        if (sample != null && !sample.statsAvailable) {
            return true;
        }
        if ("reject_rate".equals(name) || isHeadroomMetric(name)) {
            return false;
        }
        if ("process_cpu_usage".equals(name)) {
            return !cpuUnavailable && sample != null && sample.statsAvailable && !sample.cpuUsageValid;
        }
        if ("low_memory".equals(name)) {
            return sample != null && sample.statsAvailable && !sample.memoryInfoValid;
        }
        return false;
    }

    /**
     * Works in three passes: update breach counts for levels 1 to 3, pick the highest level whose
     * count meets the policy sample count, then promote or run recovery. With evaluatePromotion
     * false, only counting and recovery run.
     */
    private boolean advanceLevel(LevelState state, Map<String, MetricSample> metrics, long now, Object trigger, boolean evaluatePromotion) {
        GuardLevelPolicy policy = config.getDomainPolicies().get(state.levelId);
        if (policy == null || !policy.isEnabled()) {
            return false;
        }
        state.triggerValue = trigger;
        Map<Integer, Set<String>> breachedMetrics = new HashMap<>();
        // A level breaches when any valid metric with a threshold at that level crosses its enter
        // value.
        for (int breachLevelId = 1; breachLevelId <= LEVEL_COUNT - 1; breachLevelId++) {
            Set<String> breached = new LinkedHashSet<>();
            boolean hasBreach = false;
            boolean hasClear = false;
            for (Map.Entry<String, Map<Integer, ThresholdRange>> entry : policy.getThresholds().entrySet()) {
                ThresholdRange threshold = entry.getValue().get(breachLevelId);
                MetricSample metric = metrics.get(entry.getKey());
                if (threshold == null || metric == null || !metric.valid) {
                    continue;
                }
                // Headroom breaches when it falls to or below the enter value; every other metric
                // breaches at or above it.
                boolean thresholdBreached = isHeadroomMetric(entry.getKey())
                        ? metric.value <= threshold.getEnter()
                        : metric.value >= threshold.getEnter();
                if (thresholdBreached) {
                    breached.add(entry.getKey());
                    hasBreach = true;
                } else {
                    hasClear = true;
                }
            }
            if (hasBreach) {
                // A breach after a long gap starts a new count.
                long breachWindow = Math.max(policy.getTiming().getMaxSampleIntervalMs(), windowMs);
                // Example: window max(5000, 30000) = 30000, last breach at 1000 and now 40000 give
                // a gap of 39000, so the count restarts at 1.
                if (state.lastBreachAt[breachLevelId] >= 0L
                        && now - state.lastBreachAt[breachLevelId] > breachWindow) {
                    state.breachCounts[breachLevelId] = 1;
                } else {
                    state.breachCounts[breachLevelId]++;
                }
                state.lastBreachAt[breachLevelId] = now;
                breachedMetrics.put(breachLevelId, breached);
            } else if (hasClear) {
                state.breachCounts[breachLevelId] = 0;
            }
        }
        int targetLevel = 0;
        Set<String> targetMetrics = java.util.Collections.emptySet();
        // Counts can qualify from earlier samples, so targetMetrics is empty when the target level
        // did not breach in this sample.
        for (int candidateLevelId = 1; candidateLevelId <= LEVEL_COUNT - 1; candidateLevelId++) {
            TransitionTiming timing = policy.getTiming();
            if (state.breachCounts[candidateLevelId] >= timing.getSampleCount(candidateLevelId)) {
                targetLevel = candidateLevelId;
                if (breachedMetrics.containsKey(candidateLevelId)) {
                    targetMetrics = breachedMetrics.get(candidateLevelId);
                } else {
                    targetMetrics = java.util.Collections.emptySet();
                }
            }
        }
        // Promotion jumps straight to the target, for example from 0 to 3, and records the
        // previous level.
        if (evaluatePromotion && targetLevel > state.level) {
            int prevLevel = state.level;
            long prevEnteredAt = state.enteredAt;
            state.level = targetLevel;
            state.enteredAt = now;
            state.state = Snapshot.Phase.STABLE;
            state.metricNames = new LinkedHashSet<>(targetMetrics);
            state.reason = firstElement(targetMetrics);
            state.clearLevelCounters(state.level);
            recordTransition(state, prevLevel, prevEnteredAt, "enter", metrics, now);
            return true;
        }
        if (state.level <= 0) {
            // At level 0 a qualifying target can only remain here when promotion was suppressed,
            // which marks the domain RISING.
            if (targetLevel > 0) {
                state.state = Snapshot.Phase.RISING;
            }
            return false;
        }
        // An invalid gate metric that caused the current level blocks recovery but keeps the
        // recovery timer.
        if (hasActiveOverload(state, policy, metrics)) {
            return false;
        }
        // Any exit threshold not met discards recovery progress, so the required stable time must
        // start over.
        if (!isWithinThresholds(state, policy, metrics)) {
            state.recoverStart = -1L;
            state.recoveryMs = 0L;
            state.state = Snapshot.Phase.STABLE;
            return false;
        }
        // Steps one level down once the metrics stayed within the exit thresholds long enough.
        if (state.recoverStart < 0L) {
            state.recoverStart = now;
        }
        // Example: recoveryMs 4000, recoverStart 10000 and now 13000 give 7000; with exitStableMs
        // 10000 the state keeps recoveryMs 7000 and restarts the timer at 13000, and a sample at
        // 16000 reaches 10000 and steps down.
        long elapsed = Math.max(0L, now - state.recoverStart) + state.recoveryMs;
        long exitStableMs = policy.getTiming().getExitStableMs(state.level);
        state.state = Snapshot.Phase.RECOVERING;
        if (elapsed >= exitStableMs) {
            int prevLevel = state.level;
            long prevEnteredAt = state.enteredAt;
            state.level = prevLevel - 1;
            state.enteredAt = now;
            state.recoveryMs = 0L;
            state.recoverStart = -1L;
            // After stepping down, all counters are cleared, so each further step needs its own
            // full stable period at the new level's exit thresholds.
            state.state = state.level == 0 ? Snapshot.Phase.STABLE : Snapshot.Phase.RECOVERING;
            state.clearCounters();
            recordTransition(state, prevLevel, prevEnteredAt, "exit", metrics, now);
            return true;
        }
        // recoverStart moves to now on every sample, so time is accumulated in recoveryMs instead
        // of measured from the first in-range sample.
        state.recoveryMs = elapsed;
        state.recoverStart = now;
        return false;
    }

    /**
     * Returns the first breached metric in threshold iteration order, or null when the set is
     * empty.
     */
    private static String firstElement(Set<String> values) {
        if (values.isEmpty()) {
            return null;
        }
        return values.iterator().next();
    }

    /**
     * The old state is replaced, not cleared. The transition timestamp comes from the clock, and
     * the duration is -1 when enteredAt or now is negative. Returns true only if the domain was
     * above level 0.
     */
    private boolean resetLevel(int levelId, long now) {
        LevelState state = levels.get(levelId);
        if (state.level > 0) {
            long duration = state.enteredAt >= 0L && now >= 0L ? Math.max(0L, now - state.enteredAt) : -1L;
            events.add(new LevelTransition(levelId, state.level, 0, "config_reset", clock.now(), duration, java.util.Collections.emptyList(), java.util.Collections.<String, Double>emptyMap()));
        }
        levels.put(levelId, new LevelState(levelId));
        return state.level > 0;
    }

    private Map<String, MetricSample> collectMetrics(RequestStats sample) {
        Map<String, MetricSample> metrics = new LinkedHashMap<>();
        // Without stats, all five metrics are invalid and the reject baseline is left untouched.
        if (!sample.statsAvailable) {
            metrics.put("oldest_wait_ms", new MetricSample(0.0, false));
            metrics.put("reject_rate", new MetricSample(0.0, false));
            metrics.put("process_cpu_usage", new MetricSample(0.0, false));
            metrics.put("system_memory_headroom", new MetricSample(0.0, false));
            metrics.put("low_memory", new MetricSample(0.0, false));
            return metrics;
        }
        long oldestWaitMs = 0L;
        long rejectTotal = 0L;
        for (RequestStats.Sample item : sample.getSamples().values()) {
            // Only samples with pending work contribute to the oldest wait, while rejects are
            // summed over all samples.
            if (item.pendingCount > 0) {
                oldestWaitMs = Math.max(oldestWaitMs, item.oldestWaitMs);
            }
            rejectTotal += item.rejectCount;
        }
        metrics.put("oldest_wait_ms", new MetricSample(oldestWaitMs, true));

        // The reject rate needs a previous sample to compute a delta.
        long nowMs = sample.timestampMs;
        // The first available sample only sets the baseline, and rejectRateUnavailable marks
        // reject rate as a gate metric for that sample.
        double rejectRate = 0.0;
        boolean rejectRateValid = false;
        boolean rejectRateStale = false;
        rejectRateUnavailable = !hasPreviousSample;
        if (hasPreviousSample) {
            long elapsedMs = Math.max(0L, nowMs - lastSampleTime);
            long rejectDelta = Math.max(0L, rejectTotal - lastRejectTotal);
            if (elapsedMs <= 0L) {
                rejectRateStale = true;
            } else {
                // Example: 30 new rejects over 6000 ms give 30 * 100 / 6000 = 0.5. A falling total
                // counts as 0, and zero elapsed time marks the rate stale and invalid.
                rejectRate = rejectDelta * 100.0 / elapsedMs;
                rejectRateValid = true;
            }
        }
        lastRejectTotal = rejectTotal;
        lastSampleTime = nowMs;
        hasPreviousSample = true;
        metrics.put("reject_rate", new MetricSample(rejectRate, rejectRateValid, rejectRateStale));

        // CPU usage is invalid while cpuUnavailable is set, even when the sample reports a valid
        // value.
        metrics.put("process_cpu_usage", new MetricSample(sample.cpuUsage, sample.cpuUsageValid && !cpuUnavailable));

        boolean memValid = sample.memoryInfoValid && sample.totalMemory > 0L;
        // Example: available 600, threshold 200 and total 1000 give (600 - 200) * 100 / 1000 =
        // 40.0; negative results clamp to 0.
        double headroomPercent = memValid
                ? Math.max(0.0, (sample.availableMemory - sample.memoryThreshold) * 100.0 / sample.totalMemory)
                : 0.0;
        metrics.put("system_memory_headroom", new MetricSample(headroomPercent, memValid));
        // low_memory is valid whenever memory info is valid, even when the total memory is 0 and
        // headroom is invalid.
        metrics.put("low_memory", new MetricSample(sample.lowMemory ? 1.0 : 0.0, sample.memoryInfoValid));
        return metrics;
    }

    private boolean advanceLevelDefault(LevelState state, Map<String, MetricSample> metrics, long now, Object trigger) {
        return advanceLevel(state, metrics, now, trigger, true);
    }

    /**
     * Picks the valid values belonging to one domain for a transition record; any id other than 1
     * to 3 gets the main-thread metrics.
     */
    private static Map<String, Double> levelMetrics(int levelId, Map<String, MetricSample> metrics) {
        LinkedHashMap<String, Double> values = new LinkedHashMap<>();
        if (levelId == 1) {
            copyMetric(values, metrics, "oldest_wait_ms");
            copyMetric(values, metrics, "reject_rate");
            return values;
        }
        if (levelId == 2) {
            copyMetric(values, metrics, "process_cpu_usage");
            return values;
        }
        if (levelId == 3) {
            copyMetric(values, metrics, "system_memory_headroom");
            copyMetric(values, metrics, "low_memory");
            return values;
        }
        copyMetric(values, metrics, "main_thread_timeout");
        copyMetric(values, metrics, "main_thread_lag");
        return values;
    }

    private static void copyMetric(Map<String, Double> target, Map<String, MetricSample> metrics, String key) {
        MetricSample sample = metrics == null ? null : metrics.get(key);
        if (sample == null || !sample.valid) {
            return;
        }
        target.put(key, sample.value);
    }

    /**
     * Whole values print without decimals, for example 42.0 gives "42" and 0.5 gives "0.5";
     * percentSuffix only changes the text used for an invalid value.
     */
    private static String formatMetric(Map<String, MetricSample> metrics, String key, boolean percentSuffix) {
        MetricSample sample = metrics == null ? null : metrics.get(key);
        if (sample == null || !sample.valid) {
            return percentSuffix ? "invalid" : "-";
        }
        double value = sample.value;
        long integral = (long) value;
        if (value == (double) integral) {
            return Long.toString(integral);
        }
        return Double.toString(value);
    }

    private static boolean isHeadroomMetric(String metricName) {
        return "system_memory_headroom".equals(metricName);
    }

    /**
     * Uses thresholds at the current level only: headroom must be at or above its exit value and
     * every other metric at or below it. An invalid metric is skipped when it is a gate metric or
     * stale, blocks recovery when it is struck or caused the current level, and is otherwise
     * ignored. A policy with no threshold at this level returns true.
     */
    private boolean isWithinThresholds(LevelState state, GuardLevelPolicy policy, Map<String, MetricSample> metrics) {
        for (Map.Entry<String, Map<Integer, ThresholdRange>> entry : policy.getThresholds().entrySet()) {
            ThresholdRange threshold = entry.getValue().get(state.level);
            if (threshold == null) {
                continue;
            }
            MetricSample value = metrics.get(entry.getKey());
            if (value == null || !value.valid) {
                if (isGateMetric(entry.getKey()) || (value != null && value.stale)) {
                    continue;
                }
                if (state.hasStrike(entry.getKey()) || state.metricNames.contains(entry.getKey())) {
                    return false;
                }
                continue;
            }
            boolean ok = isHeadroomMetric(entry.getKey())
                    ? value.value >= threshold.getExit()
                    : value.value <= threshold.getExit();
            if (!ok) {
                return false;
            }
        }
        return true;
    }
    /**
     * True when a metric that caused the current level is currently a gate metric and has no valid
     * value, which holds recovery without resetting it.
     */
    private boolean hasActiveOverload(LevelState state, GuardLevelPolicy policy, Map<String, MetricSample> metrics) {
        for (Map.Entry<String, Map<Integer, ThresholdRange>> entry : policy.getThresholds().entrySet()) {
            ThresholdRange threshold = entry.getValue().get(state.level);
            if (threshold == null) {
                continue;
            }
            if (!state.metricNames.contains(entry.getKey())) {
                continue;
            }
            if (!isGateMetric(entry.getKey())) {
                continue;
            }
            MetricSample value = metrics.get(entry.getKey());
            if (value == null || !value.valid) {
                return true;
            }
        }
        return false;
    }
    /**
     * A metric counts as a gate only while its unavailability flag is set, which happens right
     * after a reset, pause or config update.
     */
    private boolean isGateMetric(String metricName) {
        if ("process_cpu_usage".equals(metricName)) {
            return cpuUnavailable;
        }
        if ("reject_rate".equals(metricName)) {
            return rejectRateUnavailable;
        }
        return false;
    }

    private boolean isCurrentSession(long sid) {
        return sid == sessionId;
    }

    /**
     * The timestamp comes from the clock, while the duration uses the now arguments, giving -1 if
     * either is negative. Exit transitions carry no metric names, and lastTransitionAt returns to
     * -1 when the domain reaches level 0.
     */
    private void recordTransition(LevelState state, int fromLevel, long fromEnteredAt, String reason, Map<String, MetricSample> metrics, long now) {
        long transitionTs = clock.now();
        long duration = fromEnteredAt >= 0L && now >= 0L ? Math.max(0L, now - fromEnteredAt) : -1L;
        List<String> metricNames = "exit".equals(reason)
                ? java.util.Collections.<String>emptyList()
                : new java.util.ArrayList<>(state.metricNames);
        Map<String, Double> domainMetrics = levelMetrics(state.levelId, metrics);
        events.add(new LevelTransition(
                state.levelId,
                fromLevel,
                state.level,
                reason,
                transitionTs,
                duration,
                metricNames,
                domainMetrics
        ));
        if (state.level <= 0) {
            state.lastTransitionAt = -1L;
        } else {
            state.lastTransitionAt = transitionTs;
        }
    }

    /**
     * Rebuilds the whole snapshot from each LevelState and the current sessionId on every call.
     */
    private LevelConfig buildSnapshot() {
        Map<Integer, Snapshot> stateMap = new LinkedHashMap<>();
        for (Map.Entry<Integer, LevelState> entry : levels.entrySet()) {
            stateMap.put(entry.getKey(), entry.getValue().snapshot());
        }
        return new LevelConfig(stateMap, sessionId);
    }

}
