/*
 * Watches main-thread responsiveness and resource use while monitoring is enabled by config, the
 * app is in the foreground and the screen is on; sampling starts and stops as those three
 * conditions change. While sampling, a TimeoutSampler sends timed probes to the main thread, and
 * their results are handled on the scheduler's worker. Timeouts, recoveries, business events and
 * long quiet gaps each queue a rate-limited report request, and a granted request runs as a
 * ProbeTask that takes a resource sample, with at most one such task active. Active time is summed
 * across pauses and cut into windows whose counters and stats become IntervalReports, while
 * incoming events are buffered and drained only while sampling is off. Shared state is guarded by
 * the instance lock, with atomics and a generation counter letting stale worker jobs notice that
 * sampling has stopped or restarted.
 */
package com.anythink.core.common.monitor.anr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import com.anythink.core.common.concurrent.thread.NamedThreadFactory;
import com.anythink.core.common.settings.ForegroundListener;
import com.anythink.core.common.settings.SdkSettings;
import com.anythink.core.common.state.MonitorState;
import com.anythink.core.common.state.VisibilityListener;

import unnamed.ChannelHandler;

public final class ProbeSampler {

    /**
     * Fallback window length used by getSampleIntervalMs when no policy is set; windows are
     * measured in summed active time, not wall time.
     */
    private static final long DEFAULT_SAMPLE_INTERVAL_MS = 60_000L;
    /**
     * Serves both as the quiet time before a HEALTH report is requested and as the minimum spacing
     * between two such reports.
     */
    private static final long HEALTH_CHECK_INTERVAL_MS = 30_000L;
    /**
     * Period of the repeating health check registered by scheduleHealthCheck, which also runs once
     * with no initial delay.
     */
    private static final long RESCHEDULE_PERIOD_MS = 2_000L;

    /**
     * Process-wide instance made lazily by getInstance; volatile so the double-checked read sees a
     * fully built object.
     */
    private static volatile ProbeSampler sInstance;

    /**
     * Time source for all timing: uptime drives intervals and deadlines, and wall time only stamps
     * windows and reports.
     */
    public interface Clock {

        long uptimeMillis();

        long wallTimeMillis();
    }

    /**
     * SamplerScheduler keeps one pending run per Runnable, so ProbeSampler reuses the same
     * runnable fields to replace or cancel earlier runs.
     */
    public interface TaskScheduler {
        /**
         * Schedules a task to run once after {@code delayMs} milliseconds.
         */
        void schedule(Runnable runnable, long delayMs);

        /**
         * Runs a task repeatedly at a fixed rate.
         */
        void scheduleRepeating(Runnable runnable);

        /**
         * Cancels a previously scheduled task.
         */
        void cancel(Runnable runnable);

        /**
         * Attempts to run {@code runnable} right away on the scheduler thread,
         * replacing any pending run of the same {@code runnable}. Returns
         * {@code false} when the task was not accepted.
         */
        default boolean tryRunNow(Runnable runnable) {
            // With this default, flushSamples sees false and clears its flag, so buffered events
            // are then drained only by buildReport.
            return false;
        }

        /**
         * Executes a task on the scheduler's worker thread.
         */
        void execute(Runnable runnable);

        /**
         * Releases any resources held by the scheduler.
         */
        void shutdown();
    }

    /**
     * Source of the screen-on flag that gates sampling; init swaps the AlwaysInteractive default
     * for a ScreenStateMonitor.
     */
    public interface ScreenState {
        boolean isInteractive();
    }

    /**
     * Mirrors the policy's enabled flag; applyConfig copies it into ready.
     */
    private volatile boolean configEnabled;
    /**
     * True once an enabled policy has been applied; it gates sampling, probe deadlines, report
     * tasks and flushes.
     */
    private volatile boolean ready;
    /**
     * True while an enabled config is in effect; scheduleHealthCheck and flushWindow do nothing
     * until it is set.
     */
    private volatile boolean started;
    /**
     * True between startSampling and stopSampling; buffered events drain only while it is false,
     * and probe and health-run timers run only while it is true.
     */
    private volatile boolean sampling;

    /**
     * Written only under the instance lock; canStart combines these two with ready.
     */
    private boolean foreground;
    private boolean screenInteractive;

    /**
     * Holds the timeout of the probe in flight; armProbeTimeout adds it to lastProbeStartUptime to
     * get the deadline.
     */
    private int probeIntervalMs;

    private final Clock clock;
    /**
     * Posts the TimeoutSampler's work to the main thread.
     */
    private final TimeoutSampler.TaskScheduler mainThread;
    private final ResourceSampler resourceSampler;
    /**
     * Runs one probe at a time, since every start checks isActive first, and gets its threshold
     * set before each start.
     */
    private final TimeoutSampler probeScheduler;

    /**
     * Scheduled by scheduleProbe; it takes the lock because maybeStartProbe reads and writes
     * sampling state.
     */
    private final Runnable probeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ProbeSampler.this) {
                maybeStartProbe();
            }
        }
    };
    private final TaskScheduler scheduler;
    /**
     * Holds incoming monitor events; they are drained only while sampling is off, and expired
     * entries are dropped by the health check.
     */
    private final BufferCache sampleBuffer = new BufferCache();
    /**
     * Stats for the current window; rollWindow swaps in a fresh object and reports the old one on
     * the worker, so new samples never land in a window being reported.
     */
    private PerfStatsManager snapshotBuffer = new PerfStatsManager();
    /**
     * Not given a default when null; the no-argument path passes TaskTracker.getInstance().
     */
    private final TaskTracker metricSink;

    /**
     * Volatile because init replaces it while other threads call refreshScreenState.
     */
    private volatile ScreenState screenState;

    /**
     * Holds the one ProbeTask allowed at a time; startPendingTask installs a task only into an
     * empty slot, and the task clears it when done or cancelled.
     */
    private final AtomicReference<ProbeTask> activeTask = new AtomicReference<ProbeTask>();
    /**
     * Created by the first applyConfig; until then requestReport and startPendingTask do nothing.
     */
    private RateLimiter reportLimiter;
    /**
     * Counts events in the current window and is null when not sampling; see SampleToken for how
     * it is sealed and followed.
     */
    private volatile SampleToken currentToken;
    /**
     * Set by business events so the next health-check pass reschedules healthRunnable from the new
     * activity time.
     */
    private volatile boolean pendingRefresh;
    /**
     * Compared by identity, not value, so every setSpan call makes ProbeTasks built earlier skip
     * their work.
     */
    private volatile Span currentSpan = new Span(0L, 0L);

    /**
     * Raised by each stopSampling; probe results and ProbeTasks that captured an older value are
     * dropped.
     */
    private volatile long generation;
    /**
     * Grows with each rollWindow so storeResponseFor keeps only the newest window report.
     */
    private long sampleSequence;
    /**
     * Id for the next probe; starts at 1 and keeps growing across sampling sessions.
     */
    private long probeSequence = 1L;

    /**
     * Span seen by the last ProbeTask that sampled; a different span makes the next task reset
     * resourceSampler first.
     */
    private Span pendingSpan;

    /**
     * When set and attached, it receives window summaries and builds reports in place of
     * buildLocalReport.
     */
    private volatile ExtendedSampler customSampler;

    private final AtomicReference<MainThreadEvent> lastProbe =
            new AtomicReference<MainThreadEvent>();
    private final AtomicReference<RequestStats> lastResource =
            new AtomicReference<RequestStats>();
    private final AtomicReference<SequencedReport> lastReport =
            new AtomicReference<SequencedReport>();

    private final CopyOnWriteArraySet<SampleListener> listeners =
            new CopyOnWriteArraySet<SampleListener>();

    /**
     * These three hold how many tasks, retries and failures are in flight now; the interval
     * counters below keep the peak each reached in the current window.
     */
    private final AtomicInteger taskCount = new AtomicInteger();
    private final AtomicInteger retryCount = new AtomicInteger();
    private final AtomicInteger failureCount = new AtomicInteger();
    private final AtomicInteger taskIntervalCount = new AtomicInteger();
    private final AtomicInteger retryIntervalCount = new AtomicInteger();
    private final AtomicInteger failureIntervalCount = new AtomicInteger();
    /**
     * Tracks in-flight timeouts but has no per-window peak.
     */
    private final AtomicInteger timeoutCount = new AtomicInteger();

    /**
     * Reason names for queued report requests, keyed by eventKey, so a ProbeTask can tag its
     * resource sample with why it ran.
     */
    private final ConcurrentHashMap<String, String> reasonByKey =
            new ConcurrentHashMap<String, String>();

    /**
     * Never null after construction, because updateConfig replaces null with defaults and
     * applyConfig ignores null.
     */
    private volatile TimeoutPolicy config = TimeoutPolicy.defaults();

    /**
     * Start of the current window as active time, uptime and wall time; rollWindow, flushIfDue,
     * startSampling and resetWindow move all three together.
     */
    private long lastSampleElapsed;
    private long lastSampleUptime;
    private long lastSampleWallTime;

    /**
     * Uptime when the current probe started; the base of its timeout deadline.
     */
    private long lastProbeStartUptime;
    /**
     * MIN_VALUE means no response yet in this session, which lets the next probe start at once.
     */
    private long lastResponseUptime = Long.MIN_VALUE;
    /**
     * The deadline runnable armed for the current probe, kept so it can be cancelled when a
     * response arrives or sampling stops.
     */
    private Runnable pendingProbeTimeout;

    /**
     * Uptime when the active-time clock last resumed, or MIN_VALUE while paused; accumulatedUptime
     * holds the time counted before that.
     */
    private long pendingStartUptime = Long.MIN_VALUE;
    private long accumulatedUptime;

    /**
     * Uptime of the last business activity and the base for health checks; it only moves forward
     * through markBusinessActivity and starts at MIN_VALUE, meaning no baseline yet.
     */
    private final AtomicLong lastHealthyUptime =
            new AtomicLong(Long.MIN_VALUE);
    /**
     * Uptime of the last HEALTH report request; reset to MIN_VALUE on each business event and each
     * sampling start.
     */
    private final AtomicLong lastHealthCheckUptime =
            new AtomicLong(Long.MIN_VALUE);

    /**
     * Active time at the last ProbeTask limiter check.
     */
    volatile long lastElapsed = Long.MIN_VALUE;
    /**
     * Event time of the most recent recovered probe.
     */
    volatile long recoverUptime;
    /**
     * Event time of the most recent severe probe that raised a report.
     */
    volatile long timeoutUptime;

    /**
     * True while healthCheckRunnable is registered as a repeating task, so it is not registered
     * twice.
     */
    private boolean healthScheduled;

    /**
     * Each run polls the screen and drops expired buffer entries; only while sampling does it also
     * handle business reports and window cuts.
     */
    private final Runnable healthCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // The try covers the whole run because a scheduleAtFixedRate task that throws is not
            // run again.
            try {
                // Called before taking the lock because setScreenInteractive takes the lock itself
                // after telling MonitorState.
                refreshScreenState();
                synchronized (ProbeSampler.this) {
                    sampleBuffer.drainAllExpired(clock.uptimeMillis());
                    if (sampling) {
                        flushPendingBusiness();
                        flushIfDue();
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    };

    /**
     * Set while flushRunnable is queued so at most one flush is pending, and cleared as the flush
     * starts.
     */
    private final AtomicBoolean flushScheduled = new AtomicBoolean();

    /**
     * Joins the priority's string form and the timestamp with a colon; requests made without an
     * event time all use -1, so two of the same priority share a key and the later reason replaces
     * the earlier one.
     */
    private static String eventKey(RateLimiter.Priority priority, long timestamp) {
        return new StringBuilder(String.valueOf(priority)).append(':').append(timestamp).toString();
    }

    /**
     * Active time: uptime counted only while sampling, summed across pauses.
     */
    private synchronized long elapsedUptime() {
        return toElapsed(clock.uptimeMillis());
    }

    /**
     * Adds the running segment to what was banked. Example: 5000 banked, resumed at 1000, now 3500
     * gives 5000 + 2500 = 7500; a reading before the start adds nothing.
     */
    private long toElapsed(long uptime) {
        long start = pendingStartUptime;
        if (start == Long.MIN_VALUE) {
            return accumulatedUptime;
        }
        return accumulatedUptime + Math.max(0L, uptime - start);
    }

    /**
     * Banks the running segment and marks the clock paused; calling it again while paused changes
     * nothing.
     */
    private void pauseTimer(long uptime) {
        if (pendingStartUptime == Long.MIN_VALUE) {
            return;
        }
        accumulatedUptime = toElapsed(uptime);
        pendingStartUptime = Long.MIN_VALUE;
    }

    /**
     * All three must hold: enabled config, app in foreground and screen interactive.
     */
    private boolean canStart() {
        return ready && foreground && screenInteractive;
    }

    /**
     * Caller holds the lock.
     */
    private void startSampling() {
        if (!canStart() || sampling) {
            return;
        }
        // Flushes only run while not sampling, so any queued flush is cancelled before sampling
        // begins.
        cancelFlush();
        // A token with a new lineage, so events still holding a token from an earlier session
        // cannot follow into this one.
        currentToken = new SampleToken();
        sampling = true;
        long uptime = clock.uptimeMillis();
        // Resumes the active-time clock only if paused, leaving a running segment untouched.
        if (pendingStartUptime == Long.MIN_VALUE) {
            pendingStartUptime = uptime;
        }
        resourceSampler.reset();
        // Clearing the last response lets maybeStartProbe start a probe right away.
        lastResponseUptime = Long.MIN_VALUE;
        // The new window starts now in all three time bases.
        lastSampleElapsed = toElapsed(uptime);
        lastSampleUptime = uptime;
        lastSampleWallTime = clock.wallTimeMillis();
        // Gives checkHealth a baseline, so the first HEALTH report needs a full quiet interval
        // after the start.
        markBusinessActivity(uptime);
        // A HEALTH report may follow as soon as the quiet interval has passed.
        lastHealthCheckUptime.set(Long.MIN_VALUE);
        maybeStartProbe();
        scheduleHealthRun();
        scheduleHealthCheck();
    }

    private void pauseSampling() {
        stopSampling();
    }

    private void resumeIfInteractive() {
        if (hasVisibleListener()) {
            requestReport(RateLimiter.Priority.BUSINESS, ReportReason.RESUME);
        }
    }

    /**
     * Registers the repeating check at most once while started; stopSampling and shutdownSampling
     * clear the flag.
     */
    private void scheduleHealthCheck() {
        if (started && !healthScheduled) {
            healthScheduled = true;
            scheduler.scheduleRepeating(healthCheckRunnable);
        }
    }

    /**
     * Caller holds the lock. The clock is paused and generation raised first, so the window closed
     * below ends now and probe results already queued are ignored.
     */
    private void stopSampling() {
        if (!sampling) {
            return;
        }
        long uptime = clock.uptimeMillis();
        pauseTimer(uptime);
        generation += 1L;
        probeScheduler.cancel();
        cancelProbeTimeout();
        scheduler.cancel(probeRunnable);
        scheduler.cancel(healthRunnable);
        // With a ScreenStateMonitor whose receiver failed to register, the repeating check stays
        // on, since it is then what polls the screen state through refreshScreenState.
        if (healthScheduled && isScreenAvailable()) {
            healthScheduled = false;
            scheduler.cancel(healthCheckRunnable);
        }
        lastResponseUptime = Long.MIN_VALUE;
        sampling = false;
        // Closes the window at the stop time; with sampling already false, rollWindow sets
        // currentToken to null instead of making a successor.
        rollWindow(uptime);
        // Events buffered while sampling can now drain, because canFlush needs sampling to be
        // false.
        flushSamples();
    }

    /**
     * Buffered events drain only between sampling sessions and only while the screen-state source
     * is working.
     */
    private boolean canFlush() {
        return ready && started && !sampling && isScreenAvailable();
    }

    /**
     * Starts a new main-thread probe once the probe interval has passed since
     * the last response.
     */
    private void maybeStartProbe() {
        // Caller holds the lock. Example with a 5000 ms probe interval: last response at 10000, a
        // call at 14000 does nothing and one at 15000 starts a probe.
        if (sampling && !probeScheduler.isActive()) {
            long uptime = clock.uptimeMillis();
            long last = lastResponseUptime;
            if (last == Long.MIN_VALUE || uptime - last >= config.getProbeIntervalMs()) {
                Span span = currentSpan;
                lastProbeStartUptime = uptime;
                // The policy's probe timeout becomes both the sampler threshold and the deadline
                // length used by armProbeTimeout.
                int timeout = probeIntervalMs = config.getProbeTimeoutMs();
                probeScheduler.setThreshold(timeout);
                // The current span is passed end first, then start.
                probeScheduler.startSampling(probeSequence++, span.end, span.start);
                armProbeTimeout();
            }
        }
    }

    /**
     * Replaces any queued probeRunnable. Example: response at 10000, interval 5000, now 12000
     * gives a 3000 ms delay; with no response yet the delay is zero.
     */
    private void scheduleProbe() {
        scheduler.cancel(probeRunnable);
        if (!sampling || probeScheduler.isActive()) {
            return;
        }
        long base = lastResponseUptime;
        long delay = base == Long.MIN_VALUE ? 0L
                : Math.max(0L, base + config.getProbeIntervalMs() - clock.uptimeMillis());
        scheduler.schedule(probeRunnable, delay);
    }

    /**
     * Removes the pending deadline runnable from the scheduler and forgets it.
     */
    private void cancelProbeTimeout() {
        Runnable pending = pendingProbeTimeout;
        if (pending != null) {
            scheduler.cancel(pending);
        }
        pendingProbeTimeout = null;
    }

    /**
     * Replaces any earlier deadline with one for the probe now in flight.
     */
    private void armProbeTimeout() {
        cancelProbeTimeout();
        if (!sampling || !probeScheduler.isActive() || !ready) {
            return;
        }
        // The deadline runnable remembers which probe it belongs to, so a late run for an older
        // probe does not emit a timeout for a newer one.
        final long token = probeScheduler.getToken();
        final Runnable expired = new Runnable() {
            @Override
            public void run() {
                if (probeScheduler.getToken() == token && isRunning()) {
                    probeScheduler.emitTimeout();
                }
            }
        };
        pendingProbeTimeout = expired;
        // The delay is probe start plus timeout minus now, at least zero: start 20000, timeout
        // 3000 and now 21000 give 2000.
        scheduler.schedule(expired, Math.max(0L, lastProbeStartUptime + probeIntervalMs
                - clock.uptimeMillis()));
    }

    /**
     * Needs a visible listener. Counts from the later of the last business activity and the last
     * HEALTH request, where MIN_VALUE sorts lowest. Example: activity at 100000, no check yet, now
     * 110000 gives 20000 ms; with neither set it waits the full 30000.
     */
    private void scheduleHealthRun() {
        scheduler.cancel(healthRunnable);
        if (!sampling || !hasVisibleListener()) {
            return;
        }
        long last = lastHealthyUptime.get();
        long checked = lastHealthCheckUptime.get();
        long base = Math.max(last, checked);
        long delay = base == Long.MIN_VALUE ? HEALTH_CHECK_INTERVAL_MS
                : Math.max(1L, base + HEALTH_CHECK_INTERVAL_MS - clock.uptimeMillis());
        scheduler.schedule(healthRunnable, delay);
    }

    /**
     * False only for a ScreenStateMonitor whose receiver could not register; null or any other
     * ScreenState counts as available.
     */
    private boolean isScreenAvailable() {
        ScreenState state = screenState;
        return !(state instanceof ScreenStateMonitor)
                || ((ScreenStateMonitor) state).isReceiverRegistered();
    }

    /**
     * Acts only on a change, so MonitorState and sampling are touched just when the screen flag
     * flips.
     */
    private void refreshScreenState() {
        ScreenState state = screenState;
        if (state == null) {
            return;
        }
        boolean nowInteractive;
        nowInteractive = state.isInteractive();
        if (nowInteractive != screenInteractive) {
            setScreenInteractive(nowInteractive);
        }
    }

    /**
     * Caller holds the lock. Windows are cut on active time: with a 60000 ms interval, a window
     * that began at active time 60000 rolls once active time reaches 120000, however long the app
     * was paused in between.
     */
    private void flushIfDue() {
        long uptime = clock.uptimeMillis();
        if (toElapsed(uptime) - lastSampleElapsed >= getSampleIntervalMs()) {
            rollWindow(uptime);
            lastSampleElapsed = toElapsed(uptime);
            lastSampleUptime = uptime;
            lastSampleWallTime = clock.wallTimeMillis();
        }
    }

    /**
     * Reads the volatile config once so the null test and the read use the same policy.
     */
    private long getSampleIntervalMs() {
        TimeoutPolicy policy = config;
        if (policy == null) {
            return DEFAULT_SAMPLE_INTERVAL_MS;
        }
        return policy.getSampleIntervalMs();
    }

    /**
     * Pushes retention and size limits to the event buffer and the tracker; runs on each
     * applyConfig.
     */
    private void applyBufferConfig() {
        TimeoutPolicy policy = config;
        if (policy == null) {
            return;
        }
        sampleBuffer.setExpiry((long) policy.getEventRetentionMs());
        sampleBuffer.setCapacity(policy.getEventLimit());
        metricSink.setCapacity(policy.getTrackerLimit());
    }

    /**
     * Closes the current activity window, snapshots the task and resource
     * counters, and publishes a per-interval stats report.
     */
    private void rollWindow(final long uptime) {
        // Caller holds the lock. Everything the report needs is captured into finals here, so the
        // worker job below reads no live window state.
        final TaskTracker.StateHolder holder =
                metricSink.rotateHolder();
        // The old stats object goes to the worker while new samples go into a fresh one.
        final PerfStatsManager stats = snapshotBuffer;
        snapshotBuffer = new PerfStatsManager();
        long duration = toElapsed(uptime) - lastSampleElapsed;
        // Active time covered by the window, never negative.
        final long intervalDuration = Math.max(0L, duration);
        final long intervalWallTime = clock.wallTimeMillis();
        final long intervalStartWall = lastSampleWallTime;
        final long intervalStartUptime = lastSampleUptime;
        // The sequence lets storeResponseFor drop a report that finishes after a newer one.
        final long sequence = ++sampleSequence;

        SampleToken token = currentToken;
        // Only while sampling does the window get a successor token in the same lineage; otherwise
        // counting stops until the next startSampling.
        currentToken = sampling && token != null ? new SampleToken(token) : null;
        // Sealing the old token with -1 returns its event count, passed to addElapsed on the
        // worker, and makes later tryIncrement calls fail so in-flight onEvent calls move to the
        // successor.
        final long reportElapsed = token == null ? 0L : Math.max(0L, token.counter.getAndSet(-1L));
        // Takes each window peak and resets it for the next window.
        final int tasks = taskIntervalCount.getAndSet(0);
        final int retries = retryIntervalCount.getAndSet(0);
        final int failures = failureIntervalCount.getAndSet(0);

        lastSampleElapsed = toElapsed(uptime);
        lastSampleUptime = uptime;
        lastSampleWallTime = intervalWallTime;

        final ExtendedSampler sampler = customSampler;
        // The session is opened here on the caller's thread and summarized on the worker.
        final ExtendedSampler.Session usage =
                sampler != null && sampler.isAttached() ? sampler.startSession() : null;
        final TimeoutPolicy cfg = config;
        final long droppedSamples = sampleBuffer.getDroppedCount();
        // A rejected job is swallowed; the window counters were already reset above.
        try {
            this.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        TaskTracker.Report trackerReport = holder.snapshot();
                        stats.addElapsed(reportElapsed);
                        stats.setLimits(tasks, retries, failures);
                        IntervalReport report =
                                stats.collect(intervalStartWall,
                                        intervalWallTime,
                                        intervalStartUptime, uptime, intervalDuration,
                                        trackerReport);
                        // Publishes the report for getLatestReport unless a newer sequence got
                        // there first.
                        storeResponseFor(sequence, report);
                        ExtendedSampler.Session session = usage;
                        if (session != null) {
                            ExtendedSampler.Summary sample = session.summarize();
                            sampler.record(usage, report, sample, sequence,
                                    droppedSamples);
                            // The payload is built and sent only when an attached sampler opened a
                            // session.
                            ReportDispatcher.dispatch(
                                    sampler.buildPayload(report, sample, cfg,
                                            droppedSamples));
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs one health check and then schedules the next from the updated timestamps.
     */
    private final Runnable healthRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ProbeSampler.this) {
                if (!sampling) {
                    return;
                }
                checkHealth();
                scheduleHealthRun();
            }
        }
    };

    /**
     * Caller holds the lock. Without a baseline it only sets one. Example: last activity 100000,
     * no check yet, now 131000: 31000 ms of quiet requests a HEALTH report and stamps 131000, so
     * the next cannot come before 161000.
     */
    private void checkHealth() {
        if (!hasVisibleListener() || !sampling) {
            return;
        }
        long uptime = clock.uptimeMillis();
        long healthy = lastHealthyUptime.get();
        if (healthy == Long.MIN_VALUE) {
            markBusinessActivity(uptime);
            return;
        }
        long checked = lastHealthCheckUptime.get();
        // The compare-and-set lets only one of several concurrent callers request the report.
        if (uptime - healthy >= HEALTH_CHECK_INTERVAL_MS
                && (checked == Long.MIN_VALUE || uptime - checked >= HEALTH_CHECK_INTERVAL_MS)
                && lastHealthCheckUptime.compareAndSet(checked, uptime)) {
            requestReport(RateLimiter.Priority.HEALTH, ReportReason.HEALTH);
        }
    }

    /**
     * The flag lets this queue at most one flush; the conditions are checked again after winning
     * it because they can change in between.
     */
    private void flushSamples() {
        if (canFlush() && sampleBuffer.getActiveCount() != 0
                && flushScheduled.compareAndSet(false, true)) {
            if (canFlush() && sampleBuffer.getActiveCount() != 0) {
                try {
                    // A false result or an exception clears the flag so a later call can try
                    // again.
                    if (!scheduler.tryRunNow(flushRunnable)) {
                        flushScheduled.set(false);
                    }
                } catch (Throwable ignored) {
                    flushScheduled.set(false);
                }
            } else {
                flushScheduled.set(false);
            }
        }
    }

    /**
     * Clears the flag first so events arriving during the drain can queue another flush.
     */
    private final Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            flushScheduled.set(false);
            if (!canFlush()) {
                return;
            }
            try {
                // Drains at most one buffer capacity's worth per run.
                sampleBuffer.drain(clock.uptimeMillis(), sampleBuffer.getCapacity());
            } catch (Throwable ignored) {
            }
            // Leftover events queue another run instead of looping here.
            if (canFlush() && sampleBuffer.getActiveCount() > 0) {
                flushSamples();
            }
        }
    };

    /**
     * Clears the flag as well as the queued run so the next flushSamples can queue again.
     */
    private void cancelFlush() {
        flushScheduled.set(false);
        scheduler.cancel(flushRunnable);
    }

    /**
     * True only on the thread whose Looper is the main Looper; any failure counts as not main.
     */
    private static boolean isMainThread() {
        try {
            Looper main = Looper.getMainLooper();
            Looper current = Looper.myLooper();
            return main != null && current == main;
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static long getRescheduleDelayMs() {
        return RESCHEDULE_PERIOD_MS;
    }

    private static void noop() {
    }

    private boolean isEnabled() {
        return configEnabled;
    }

    /**
     * Only listeners that implement VisibilityListener and report visible count; health runs and
     * RESUME reports need one.
     */
    private boolean hasVisibleListener() {
        for (SampleListener listener : listeners) {
            if (listener instanceof VisibilityListener && ((VisibilityListener) listener).isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the highest value seen, retrying the compare-and-set until the stored value is at
     * least newValue. Example: three tasks start (1, 2, 3) and two finish; the interval counter
     * stays 3 until rollWindow resets it.
     */
    private static void raiseAtomic(int newValue, AtomicInteger interval) {
        for (; ; ) {
            int current = interval.get();
            if (newValue <= current) {
                return;
            }
            if (interval.compareAndSet(current, newValue)) {
                return;
            }
        }
    }

    /**
     * Never goes below zero, so an extra finish call at zero is ignored.
     */
    private static void decrementAtomic(AtomicInteger target) {
        for (; ; ) {
            int current = target.get();
            if (current <= 0) {
                return;
            }
            if (target.compareAndSet(current, current - 1)) {
                return;
            }
        }
    }

    /**
     * Each null collaborator except metricSink gets a default.
     */
    private ProbeSampler(Clock clock, TimeoutSampler.TaskScheduler mainThread,
                         ResourceSampler resourceSampler, TaskScheduler scheduler,
                         ScreenState screenState, TaskTracker metricSink) {
        this.clock = clock == null ? new UptimeClock() : clock;
        this.mainThread = mainThread == null ? new MainThreadScheduler() : mainThread;
        this.resourceSampler = resourceSampler == null ? new ResourceSampler() : resourceSampler;
        this.scheduler = scheduler == null ? new SamplerScheduler() : scheduler;
        this.metricSink = metricSink;
        this.screenState = screenState == null ? new AlwaysInteractive() : screenState;
        // config already holds TimeoutPolicy.defaults() here because field initializers run before
        // the constructor body, so the first threshold is the default probe timeout; the
        // TimeoutSampler reads this sampler's own clock through a ClockAdapter.
        this.probeScheduler = new TimeoutSampler(
                new ClockAdapter(this.clock),
                this.mainThread, new ChannelHandler(this, (byte) 14),
                config.getProbeTimeoutMs());
    }

    private ProbeSampler(Clock clock, TimeoutSampler.TaskScheduler mainThread,
                         ResourceSampler resourceSampler, TaskScheduler scheduler,
                         ScreenState screenState) {
        this(clock, mainThread, resourceSampler, scheduler, screenState, TaskTracker.getInstance());
    }

    private ProbeSampler() {
        this(new UptimeClock(), new MainThreadScheduler(), new ResourceSampler(),
                new SamplerScheduler(), new AlwaysInteractive());
    }

    /**
     * Double-checked creation on the class lock; later calls only read the volatile field.
     */
    public static ProbeSampler getInstance() {
        if (sInstance == null) {
            synchronized (ProbeSampler.class) {
                if (sInstance == null) {
                    sInstance = new ProbeSampler();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the instance without creating one, so it can be null.
     */
    public static ProbeSampler peekInstance() {
        return sInstance;
    }

    private static void setInstance(ProbeSampler instance) {
        sInstance = instance;
    }

    private static void clearInstance() {
        sInstance = null;
    }

    /**
     * Called when a probe timed out while the probe result was handled on the
     * main thread.
     */
    public static void onMainThreadTimeout() {
    }

    /**
     * Entry point for probe results coming from the timeout sampler.
     */
    public static void dispatchProbeResult(ProbeSampler sampler, MainThreadEvent probe, long eventTime) {
        // The result is handled on the scheduler's worker, not on the calling thread.
        sampler.postProbeResult(probe, eventTime);
    }

    /**
     * Clears ready and started before stopping, so stopSampling does not flush and no new report
     * task can start, then releases queued work and the executors.
     */
    private void shutdownSampling() {
        synchronized (this) {
            configEnabled = false;
            ready = false;
            stopSampling();
            started = false;
            healthScheduled = false;
            cancelFlush();
            ProbeTask task = activeTask.get();
            if (task != null) {
                // cancel only affects a task that has not begun running.
                task.cancel();
            }
            RateLimiter limiter = reportLimiter;
            if (limiter != null) {
                // Takes a pending event out of the limiter and discards it.
                limiter.takePending();
            }
            reasonByKey.clear();
            currentToken = null;
            pendingRefresh = false;
            // SamplerScheduler makes new executors on the next schedule or execute.
            scheduler.shutdown();
            flushScheduled.set(false);
        }
        // Done outside the lock, after all local state is cleared.
        MonitorState.getInstance().detach(this);
    }

    private MainThreadEvent currentProbe() {
        return lastProbe.get();
    }

    /**
     * Drains up to one capacity's worth whatever the sampling state; used before building a
     * report.
     */
    private void drainBuffer() {
        sampleBuffer.drain(clock.uptimeMillis(), sampleBuffer.getCapacity());
    }

    private int getTaskIntervalCount() {
        return taskIntervalCount.get();
    }

    private int getRetryIntervalCount() {
        return retryIntervalCount.get();
    }

    private int getFailureIntervalCount() {
        return failureIntervalCount.get();
    }

    /**
     * Falls back to a fixed placeholder when settings have no id or throw.
     */
    private static String sessionId() {
        try {
            String id = SdkSettings.getInstance().getSessionId();
            if (id != null && id.length() > 0) {
                return id;
            }
        } catch (Throwable ignored) {
        }
        return "s-unknown";
    }

    private int probeActiveFlag() {
        boolean active;
        synchronized (this) {
            active = probeScheduler.isActive();
        }
        if (active) {
            return 1;
        }
        return 0;
    }

    private void tick() {
        refreshScreenState();
        synchronized (this) {
            sampleBuffer.drainAllExpired(clock.uptimeMillis());
            if (!sampling) {
                return;
            }
        }
        if (ready) {
            probeScheduler.emitTimeout();
        }
        synchronized (this) {
            maybeStartProbe();
        }
        startPendingTask();
        synchronized (this) {
            checkHealth();
            flushPendingBusiness();
            flushIfDue();
        }
    }

    /**
     * Caller holds the lock. Requests one BUSINESS report per batch of tracked events, since the
     * shared flag is cleared as it is read.
     */
    private void flushPendingBusiness() {
        SampleToken token = currentToken;
        if (token != null && token.activitySeen.getAndSet(false)) {
            requestReport(RateLimiter.Priority.BUSINESS, ReportReason.BUSINESS);
        }
        // A business event moved the health baseline, so the queued health run is recomputed from
        // it.
        if (pendingRefresh) {
            pendingRefresh = false;
            scheduleHealthRun();
        }
    }

    /**
     * Takes the next queued report event and hands it to a {@link ProbeTask},
     * unless another task is still active.
     */
    private synchronized void startPendingTask() {
        // Needs a limiter and an enabled config; each call moves at most one event into a task.
        if (reportLimiter != null && ready) {
            RateLimiter.PendingEvent pending = reportLimiter.takePending();
            if (pending == null) {
                return;
            }
            // The reason is removed along with the event, so it is used once.
            String reason = reasonByKey.remove(eventKey(pending.priority, pending.timestamp));
            ProbeTask task = new ProbeTask(pending, reason);
            boolean installed;
            // Installs the task only into an empty slot; if the slot is taken the event goes back
            // to the limiter with its original timestamp and its reason is restored. The loop
            // repeats only when the slot emptied between the two reads.
            while (true) {
                if (activeTask.compareAndSet(null, task)) {
                    installed = true;
                    break;
                }
                if (activeTask.get() != null) {
                    installed = false;
                    break;
                }
            }
            if (!installed) {
                reportLimiter.offerPending(pending.priority, clock.uptimeMillis(), pending.timestamp);
                if (reason != null) {
                    reasonByKey.put(eventKey(pending.priority, pending.timestamp), reason);
                }
                return;
            }
            try {
                // If the worker rejects the task, cancel clears the slot; the event is not offered
                // back.
                scheduler.execute(task);
            } catch (RejectedExecutionException e) {
                task.cancel();
            }
        }
    }

    /**
     * The custom sampler if set, else the shared default.
     */
    private ExtendedSampler currentSampler() {
        if (customSampler != null) {
            return customSampler;
        }
        return ExtendedSampler.getDefault();
    }

    /**
     * Zero-valued sample stamped with the current time, used when resourceSampler returns nothing.
     */
    private RequestStats emptyResourceSample() {
        long uptime = clock.uptimeMillis();
        return new RequestStats(clock.wallTimeMillis(), uptime, uptime, uptime, 0.0, 0L, 0L, false,
                Collections.EMPTY_MAP);
    }

    /**
     * Runs on the worker through postProbeResult. The probe is always published; a response
     * re-arms the probe cycle, a recovery or a severe timeout while ready records the sample and
     * requests a SEVERE report with the event time, and any other result records the sample and
     * keeps its response time.
     */
    private void handleProbeResult(MainThreadEvent probe, long eventTime) {
        if (probe == null) {
            return;
        }
        publishProbe(probe);
        if (probe.kind == MainThreadEvent.Kind.RESPONSE) {
            // A response ends the probe: its deadline is cancelled and the next probe is scheduled
            // one interval after the response.
            synchronized (this) {
                cancelProbeTimeout();
                lastResponseUptime = probe.responseUptimeMs;
                scheduleProbe();
            }
        }
        if (probe.recovered) {
            recoverUptime = eventTime;
            lastResponseUptime = probe.responseUptimeMs;
            synchronized (this) {
                // Samples count toward the window only while sampling.
                if (sampling) {
                    snapshotBuffer.recordSample(probe);
                }
            }
            requestReport(RateLimiter.Priority.SEVERE, ReportReason.PROBE_RECOVER, eventTime);
            return;
        }
        synchronized (this) {
            if (sampling) {
                snapshotBuffer.recordSample(probe);
            }
        }
        // Severe timeouts raise a report only while the config is enabled.
        if (probe.severe && ready) {
            timeoutUptime = eventTime;
            requestReport(RateLimiter.Priority.SEVERE, ReportReason.PROBE_TIMEOUT, eventTime);
            return;
        }
        lastResponseUptime = probe.responseUptimeMs;
    }

    /**
     * Enabled: attaches or reconfigures the sampler and registers it as a listener, which the set
     * ignores if already present. Disabled: detaches an attached sampler and unregisters it.
     */
    private void applySamplerConfig(TimeoutPolicy policy) {
        ExtendedSampler sampler = currentSampler();
        if (configEnabled) {
            if (sampler == null) {
                sampler = ExtendedSampler.getDefault();
            }
            if (sampler.isAttached()) {
                sampler.updateConfig(policy);
            } else {
                sampler.attach(this, policy);
            }
            addListener(sampler);
            return;
        }
        if (sampler != null && sampler.isAttached()) {
            sampler.detach();
            removeListener(sampler);
        }
    }

    /**
     * Installs a non-null policy and brings the limiter, buffers and sampling in line with it; the
     * sampler is configured after the lock is released.
     */
    private void applyConfig(TimeoutPolicy policy) {
        synchronized (this) {
            if (policy != null) {
                config = policy;
                configEnabled = policy.isEnabled();
            }
            // A probe in flight keeps the threshold it started with.
            if (!probeScheduler.isActive()) {
                probeScheduler.setThreshold(config.getProbeTimeoutMs());
            }
            RateLimiter limiter = reportLimiter;
            // Limiter settings come from the policy installed above, or the previous one when
            // policy is null.
            if (limiter == null) {
                reportLimiter = new RateLimiter(config.getReportIntervalMs(), config.getReportLimit(),
                        config.getSevereReportLimit());
            } else {
                limiter.setMinInterval(config.getReportIntervalMs());
                reportLimiter.setNormalLimit(config.getReportLimit());
                reportLimiter.setSevereLimit(config.getSevereReportLimit());
            }
            applyBufferConfig();
            // Disabling stops sampling and shuts the scheduler down if it was started; enabling
            // sets started before startSampling so its scheduleHealthCheck can register.
            ready = configEnabled;
            if (!ready) {
                stopSampling();
                if (started) {
                    scheduler.shutdown();
                }
                started = false;
                flushScheduled.set(false);
            } else {
                started = true;
                // startSampling does nothing unless in the foreground with the screen on, and the
                // calls after it do nothing when not sampling.
                startSampling();
                armProbeTimeout();
                scheduleProbe();
                scheduleHealthRun();
            }
        }
        if (ready) {
            applySamplerConfig(config);
        }
    }

    /**
     * Null means defaults and disabled. Enabled policies go through applyConfig; disabled ones
     * detach the sampler and shut monitoring down. MonitorState gets the enabled flag first and is
     * refreshed last.
     */
    public void updateConfig(TimeoutPolicy policy) {
        boolean enabled = policy != null && policy.isEnabled();
        configEnabled = enabled;
        config = policy == null ? TimeoutPolicy.defaults() : policy;
        MonitorState.getInstance().setEnabled(enabled);
        TimeoutPolicy current = config;
        if (enabled) {
            applyConfig(current);
        } else {
            ExtendedSampler sampler = currentSampler();
            if (sampler != null && sampler.isAttached()) {
                sampler.detach();
                removeListener(sampler);
            }
            shutdownSampling();
        }
        MonitorState.getInstance().refresh();
    }

    /**
     * Snapshot of buffered events as of the current uptime.
     */
    public BufferCache.Snapshot getBufferSnapshot() {
        return sampleBuffer.snapshotAt(clock.uptimeMillis());
    }

    /**
     * Null until the worker has finished at least one window report.
     */
    public IntervalReport getLatestReport() {
        SequencedReport holder = lastReport.get();
        if (holder == null) {
            return null;
        }
        return holder.report;
    }

    /**
     * Closes the current window now if started, whether or not sampling.
     */
    public synchronized void flushWindow() {
        if (!started) {
            return;
        }
        rollWindow(clock.uptimeMillis());
    }

    public int getTaskCount() {
        return taskCount.get();
    }

    public int getRetryCount() {
        return retryCount.get();
    }

    public int getFailureCount() {
        return failureCount.get();
    }

    public int getTimeoutCount() {
        return timeoutCount.get();
    }

    /**
     * Raises the window peak to the new in-flight count.
     */
    public void taskStarted() {
        raiseAtomic(taskCount.incrementAndGet(), taskIntervalCount);
    }

    /**
     * Pairs with taskStarted; the window peak is left unchanged.
     */
    public void taskFinished() {
        decrementAtomic(taskCount);
    }

    public void retryStarted() {
        raiseAtomic(retryCount.incrementAndGet(), retryIntervalCount);
    }

    public void retryFinished() {
        decrementAtomic(retryCount);
    }

    public void failureStarted() {
        raiseAtomic(failureCount.incrementAndGet(), failureIntervalCount);
    }

    public void failureFinished() {
        decrementAtomic(failureCount);
    }

    /**
     * Timeouts are counted without a window peak.
     */
    public void timeoutStarted() {
        timeoutCount.incrementAndGet();
    }

    public void timeoutFinished() {
        decrementAtomic(timeoutCount);
    }

    /**
     * Starts a fresh window now without reporting the old one; the token counter goes to zero, not
     * -1, so the token keeps counting.
     */
    public synchronized void resetWindow() {
        snapshotBuffer.reset();
        SampleToken token = currentToken;
        if (token != null) {
            token.counter.set(0L);
        }
        taskIntervalCount.set(0);
        retryIntervalCount.set(0);
        failureIntervalCount.set(0);
        long uptime = clock.uptimeMillis();
        lastSampleElapsed = toElapsed(uptime);
        lastSampleUptime = uptime;
        lastSampleWallTime = clock.wallTimeMillis();
    }

    /**
     * Lets other code recompute the health run under the lock.
     */
    public synchronized void rescheduleHealthRun() {
        scheduleHealthRun();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Returns the same flag as isReady; the probe deadline runnable checks it before emitting.
     */
    public boolean isRunning() {
        return ready;
    }

    public RequestStats getLastResourceSample() {
        return lastResource.get();
    }

    public MainThreadEvent getLastProbeSample() {
        return lastProbe.get();
    }

    public TimeoutPolicy getConfig() {
        return config;
    }

    /**
     * Each listener is called in turn, and one that throws does not stop the rest.
     */
    private void notifyResourceListeners(RequestStats stats) {
        if (stats != null) {
            for (SampleListener listener : listeners) {
                try {
                    listener.onResourceSample(stats);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private void notifyProbeListeners(MainThreadEvent probe) {
        if (probe != null) {
            for (SampleListener listener : listeners) {
                try {
                    listener.onProbeSample(probe);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Moves the last business activity time forward, never backward.
     */
    private void markBusinessActivity(long uptime) {
        // Example: stored 5000 and a call with 4000 leaves 5000; a lost compare-and-set retries
        // with the fresh value.
        long current;
        do {
            current = lastHealthyUptime.get();
        } while (uptime > current && !lastHealthyUptime.compareAndSet(current, uptime));
    }

    /**
     * Sample events are buffered by onEvent but skip the activity and counting steps.
     */
    private static boolean isSampleEvent(String name) {
        return "probe_sample".equals(name) || "resource_sample".equals(name);
    }

    private static boolean isBusinessEvent(String name) {
        return "init_start".equals(name) || "init_end".equals(name) || "load_start".equals(name)
                || "load_end".equals(name) || "bidding_start".equals(name) || "bidding_end".equals(name)
                || "show_start".equals(name) || "show_end".equals(name)
                || "material_complete".equals(name) || "material_fail".equals(name);
    }

    /**
     * Business events plus three task events; these set the token's activity flag, but only
     * business events move the health baseline.
     */
    private static boolean isTrackedEvent(String name) {
        return "init_start".equals(name) || "init_end".equals(name) || "load_start".equals(name)
                || "load_end".equals(name) || "bidding_start".equals(name) || "bidding_end".equals(name)
                || "show_start".equals(name) || "show_end".equals(name)
                || "material_complete".equals(name) || "material_fail".equals(name)
                || "task_reject".equals(name) || "task_fallback".equals(name)
                || "backlog_increase".equals(name);
    }

    /**
     * MonitorState is told first, outside the lock. Sampling follows canStart; resumed is true
     * only when this call started sampling and generation shows an earlier stop, so the first
     * start after enabling sends no RESUME report.
     */
    public void setScreenInteractive(boolean interactive) {
        MonitorState.getInstance().setScreenOn(interactive);
        boolean resumed;
        synchronized (this) {
            boolean wasSampling = sampling;
            screenInteractive = interactive;
            if (canStart()) {
                startSampling();
            } else {
                stopSampling();
            }
            resumed = !wasSampling && sampling && generation > 0L;
        }
        if (resumed) {
            resumeIfInteractive();
        }
    }

    public void setForeground(boolean isForeground) {
        // Reads the screen first so the decision below uses a current screen flag.
        refreshScreenState();
        MonitorState.getInstance().setForeground(isForeground);
        boolean resumed;
        synchronized (this) {
            boolean wasSampling = sampling;
            foreground = isForeground;
            if (canStart()) {
                startSampling();
            } else {
                stopSampling();
            }
            resumed = !wasSampling && sampling && generation > 0L;
        }
        if (resumed) {
            resumeIfInteractive();
        }
    }

    public void removeListener(SampleListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void addListener(SampleListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void setSampler(ExtendedSampler sampler) {
        this.customSampler = sampler;
        addListener(sampler);
    }

    /**
     * Needs a context; installs the screen monitor and foreground listener, applies the current
     * policy, then syncs the screen flag once before attaching to MonitorState.
     */
    public void init(Context context) {
        if (context == null) {
            return;
        }
        resourceSampler.init(context);
        // From now on the broadcast callback drives setScreenInteractive.
        screenState = new ScreenStateMonitor(context, new ScreenListener() {
            @Override
            public void onScreenStateChanged(boolean interactive) {
                ProbeSampler.this.setScreenInteractive(interactive);
            }
        });
        SdkSettings settings = SdkSettings.getInstance();
        settings.addForegroundListener(new ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean isForeground) {
                ProbeSampler.this.setForeground(isForeground);
            }
        });
        updateConfig(settings.getMonitorPolicy());
        // Unless an earlier setForeground refreshed it, screenInteractive is still false here, so
        // this call is what can let sampling start.
        setScreenInteractive(screenState.isInteractive());
        MonitorState state = MonitorState.getInstance();
        state.attach(this, state.getHost());
    }

    /**
     * Called for every monitor event; the event is always buffered first.
     */
    public void onEvent(MonitorEvent event) {
        sampleBuffer.add(event);
        String name = event.name;
        if (isSampleEvent(name)) {
            return;
        }
        if (isBusinessEvent(name)) {
            long uptime = event.uptimeMs;
            // An uptime of zero or less is replaced by the current clock.
            markBusinessActivity(uptime <= 0L ? clock.uptimeMillis() : uptime);
            // Clearing the check time lets a HEALTH report follow a full quiet interval after this
            // activity.
            lastHealthCheckUptime.set(Long.MIN_VALUE);
            pendingRefresh = true;
        }
        // Count the event on the current token, following it to its successor
        // if the window was rolled meanwhile.
        SampleToken token = currentToken;
        while (token != null && !token.tryIncrement()) {
            SampleToken next = currentToken;
            // A successor is followed only within the same lineage; after stopSampling or a new
            // session the event goes uncounted. Example: rollWindow seals A and installs A2, so an
            // event still holding A fails to increment, reads A2 and counts there.
            token = next != null && next.lineage == token.lineage ? next : null;
        }
        // The activity flag is shared along the lineage, so it survives window rolls until
        // flushPendingBusiness reads it.
        if (token != null && isTrackedEvent(name)) {
            token.activitySeen.set(true);
        }
        // Drains only when not sampling, as canFlush requires.
        flushSamples();
    }

    /**
     * Public requests carry no event time, so -1 is used.
     */
    public void requestReport(RateLimiter.Priority priority, ReportReason reason) {
        requestReport(priority, reason, -1L);
    }

    /**
     * Non-severe requests are dropped while not sampling. The reason is stored only if the limiter
     * accepted the event, and a task start is tried either way.
     */
    private void requestReport(RateLimiter.Priority priority, ReportReason reason, long eventTime) {
        if (priority != null && reportLimiter != null
                && (sampling || priority == RateLimiter.Priority.SEVERE)) {
            boolean accepted = reportLimiter.offerPending(priority, clock.uptimeMillis(), eventTime);
            if (accepted && reason != null) {
                reasonByKey.put(eventKey(priority, eventTime), reason.name());
            }
            startPendingTask();
        }
    }

    private void storeProbe(MainThreadEvent probe) {
        lastProbe.set(probe);
        notifyProbeListeners(probe);
    }

    private void storeResource(RequestStats stats) {
        lastResource.set(stats);
        notifyResourceListeners(stats);
    }

    /**
     * Stores and broadcasts the probe, buffers it as a probe_sample event with booleans written as
     * 1 or 0, and drains if allowed.
     */
    private void publishProbe(MainThreadEvent probe) {
        if (probe != null) {
            storeProbe(probe);
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("dispatch_uptime_ms", probe.dispatchUptimeMs);
            map.put("response_uptime_ms", probe.responseUptimeMs);
            map.put("response_delay_ms", probe.responseDelayMs);
            map.put("sample_time_ms", probe.sampleTimeMs);
            map.put("sample_uptime_ms", probe.sampleUptimeMs);
            map.put("timed_out", probe.timedOut ? 1 : 0);
            map.put("severe", probe.severe ? 1 : 0);
            map.put("recovered", probe.recovered ? 1 : 0);
            map.put("probe_id", probe.probeId);
            sampleBuffer.add(new MonitorEvent(probe.sampleTimeMs, probe.sampleUptimeMs, "probe_sample", 0,
                    null, null, null, null, null, map));
            flushSamples();
            // For a timed-out probe handled on the main thread, a ProbeTimeoutTask is posted to
            // the worker.
            if ((probe.kind == MainThreadEvent.Kind.TIMEOUT || probe.timedOut) && isMainThread()) {
                try {
                    scheduler.execute(new ProbeTimeoutTask(this, probe));
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Hands the result to the worker with the generation current at posting; if sampling stopped
     * since, the result is dropped. Example: posted at generation 3, a stop raises it to 4, so the
     * job returns.
     */
    private void postProbeResult(final MainThreadEvent probe, final long eventTime) {
        if (probe != null) {
            final long probeGeneration = generation;
            try {
                scheduler.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (probeGeneration != generation) {
                            return;
                        }
                        handleProbeResult(probe, eventTime);
                    }
                });
            } catch (Throwable ignored) {
            }
        }
    }

    private void publishResource(RequestStats stats) {
        publishResource(stats, null);
    }

    /**
     * An optional reason is attached as a one-item list before storing; the sample counts toward
     * the window only while sampling.
     */
    private void publishResource(RequestStats stats, String reason) {
        if (stats != null) {
            if (reason != null) {
                stats = stats.withReasons(Collections.singletonList(reason));
            }
            storeResource(stats);
            synchronized (this) {
                if (sampling) {
                    snapshotBuffer.recordResult(stats);
                }
            }
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("sample_time_ms", stats.sampleTimeMs);
            map.put("sample_uptime_ms", stats.sampleUptimeMs);
            map.put("interval_start_uptime_ms", stats.intervalStartUptimeMs);
            map.put("interval_end_uptime_ms", stats.intervalEndUptimeMs);
            sampleBuffer.add(new MonitorEvent(stats.sampleTimeMs, stats.sampleUptimeMs, "resource_sample", 0,
                    null, null, null, null, null, map));
            flushSamples();
            for (RequestStats.Entry entry : stats.getEntries().values()) {
                int status = entry.status;
            }
        }
    }

    /**
     * Queued ProbeTasks built with the old span skip their work, and the next task resets the
     * resource sampler.
     */
    public void setSpan(long start, long end) {
        // A new object even for equal values, so queued tasks see a different span.
        currentSpan = new Span(start, end);
    }

    /**
     * Keeps the report with the highest sequence number.
     */
    private void storeResponseFor(long sequence, IntervalReport report) {
        // Example: with sequence 5 stored, a report with 4 is dropped and one with 6 replaces it;
        // on a lost race the outer loop re-reads and compares again.
        SequencedReport next = new SequencedReport(sequence, report);
        while (true) {
            SequencedReport current = lastReport.get();
            if (current != null && current.sequence >= sequence) {
                return;
            }
            do {
                if (lastReport.compareAndSet(current, next)) {
                    return;
                }
            } while (lastReport.get() == current);
        }
    }

    private static TimeoutSampler.SampleClock clockAdapter(Clock clock) {
        return new ClockAdapter(clock);
    }

    /**
     * Drains buffered events first; an attached custom sampler builds the report, otherwise the
     * local builder does.
     */
    public String buildReport(long wallTime) {
        drainBuffer();
        ExtendedSampler sampler = this.customSampler;
        if (sampler != null && sampler.isAttached()) {
            return sampler.buildReport(wallTime);
        }
        return buildLocalReport(wallTime);
    }

    /**
     * Returns an empty JSON object when there is no probe, resource sample, window report or
     * buffered event; a wall time of zero or less is replaced by the clock.
     */
    private String buildLocalReport(long wallTime) {
        MainThreadEvent probe = getLastProbeSample();
        RequestStats resource = getLastResourceSample();
        IntervalReport report = getLatestReport();
        BufferCache.Snapshot snapshot = getBufferSnapshot();
        if (probe == null && resource == null && report == null
                && (snapshot == null || snapshot.getEventCount() == 0)) {
            return "{}";
        }
        long reportTime = wallTime > 0L ? wallTime : clock.wallTimeMillis();
        long uptime = clock.uptimeMillis();
        JSONObject metrics = ReportJson.buildMetrics(snapshot, probe, resource, report, config);
        return ReportJson.build(new ReportEnvelope(sessionId(), 0L, 0L, reportTime, uptime, config,
                new JSONObject(), metrics, snapshot != null ? snapshot.getTotalCount() : 0L), this).toString();
    }

    /**
     * Identity matters here, since ProbeTask compares spans by reference.
     */
    public static final class Span {
        final long start;
        final long end;

        public Span(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * SystemClock.uptimeMillis stops during deep sleep, so intervals and deadlines do not advance
     * while the device sleeps.
     */
    public static final class UptimeClock implements Clock {

        @Override
        public long uptimeMillis() {
            return SystemClock.uptimeMillis();
        }

        @Override
        public long wallTimeMillis() {
            return System.currentTimeMillis();
        }
    }

    /**
     * Default until init installs a ScreenStateMonitor.
     */
    public static final class AlwaysInteractive implements ScreenState {
        @Override
        public boolean isInteractive() {
            return true;
        }
    }

    /**
     * cancel only removes runs still queued on the main Handler.
     */
    public static final class MainThreadScheduler implements TimeoutSampler.TaskScheduler {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            handler.post(runnable);
        }

        @Override
        public void cancel(Runnable runnable) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Two lazily made single-thread executors, one for timed and repeating runs and one for
     * execute. After shutdown both are made again by the next schedule, scheduleRepeating or
     * execute, but not by tryRunNow.
     */
    public static final class SamplerScheduler implements TaskScheduler {

        private ScheduledExecutorService scheduledExecutor;
        private ExecutorService worker;
        /**
         * One future per runnable; scheduling a runnable again cancels its old future.
         */
        private final Map<Runnable, ScheduledFuture<?>> tasks = new HashMap<Runnable, ScheduledFuture<?>>();

        private void ensureStarted() {
            if (scheduledExecutor == null) {
                scheduledExecutor = new ScheduledThreadPoolExecutor(1,
                        new NamedThreadFactory("acme_sampler", 4));
            }
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor(new NamedThreadFactory("acme_sam_res", 4));
            }
        }

        @Override
        public synchronized void schedule(Runnable runnable, long delayMs) {
            ensureStarted();
            cancel(runnable);
            // Negative delays run at once.
            tasks.put(runnable, scheduledExecutor.schedule(runnable, Math.max(0L, delayMs), TimeUnit.MILLISECONDS));
        }

        @Override
        public boolean tryRunNow(Runnable runnable) {
            synchronized (this) {
                ExecutorService executor = scheduledExecutor;
                // Does not start executors, so after shutdown it returns false until another call
                // makes them again.
                if (executor == null || executor.isShutdown() || scheduledExecutor.isTerminated()) {
                    return false;
                }
                try {
                    cancel(runnable);
                    tasks.put(runnable, scheduledExecutor.schedule(runnable, 0L, TimeUnit.MILLISECONDS));
                } catch (RejectedExecutionException e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public synchronized void cancel(Runnable runnable) {
            ScheduledFuture<?> future = tasks.remove(runnable);
            if (future != null) {
                // Does not interrupt a run already in progress.
                future.cancel(false);
            }
        }

        @Override
        public synchronized void execute(Runnable runnable) {
            ensureStarted();
            worker.execute(runnable);
        }

        @Override
        public synchronized void shutdown() {
            ExecutorService executor = scheduledExecutor;
            if (executor != null) {
                // Queued timers are dropped and a running one interrupted, while the worker
                // finishes jobs already queued.
                executor.shutdownNow();
            }
            ExecutorService resourceWorker = worker;
            if (resourceWorker != null) {
                resourceWorker.shutdown();
            }
            scheduledExecutor = null;
            worker = null;
            tasks.clear();
        }

        @Override
        public synchronized void scheduleRepeating(Runnable runnable) {
            ensureStarted();
            cancel(runnable);
            // First run at once, then every RESCHEDULE_PERIOD_MS.
            tasks.put(runnable, scheduledExecutor.scheduleAtFixedRate(runnable, 0L, RESCHEDULE_PERIOD_MS,
                    TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Tracks screen on/off broadcasts, falling back to {@link PowerManager}
     * when the receiver could not be registered.
     */
    public static final class ScreenStateMonitor implements ScreenState {
        /**
         * Starts true and stays true if PowerManager is missing.
         */
        private volatile boolean interactive = true;
        private final PowerManager powerManager;
        private volatile boolean receiverRegistered;

        public ScreenStateMonitor(Context context, final ScreenListener listener) {
            Context applicationContext = context.getApplicationContext();
            PowerManager manager = null;
            try {
                manager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
                interactive = manager == null || manager.isInteractive();
            } catch (Throwable ignored) {
            }
            this.powerManager = manager;
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                // The receiver sets the flag before telling the listener, whose errors are
                // swallowed.
                applicationContext.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        boolean screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                        interactive = screenOn;
                        if (listener != null) {
                            try {
                                listener.onScreenStateChanged(screenOn);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }, filter);
                receiverRegistered = true;
            } catch (Throwable ignored) {
            }
        }

        @Override
        public boolean isInteractive() {
            // Uses the broadcast flag when registered; otherwise asks PowerManager on each call,
            // assuming interactive when it is missing or throws.
            if (receiverRegistered) {
                return interactive;
            }
            try {
                PowerManager manager = powerManager;
                if (manager != null && !manager.isInteractive()) {
                    return false;
                }
            } catch (Throwable ignored) {
            }
            return true;
        }

        public boolean isReceiverRegistered() {
            return receiverRegistered;
        }
    }

    /**
     * Runs one rate-limited report event: takes a resource sample and
     * publishes it, then starts the next pending event.
     */
    public final class ProbeTask implements Runnable {

        /**
         * Span and generation are captured at creation; run skips its work if either has changed.
         */
        private final Span span = currentSpan;
        private final long taskGeneration = generation;
        /**
         * 0 new, 1 running, 2 finished or cancelled; the compare-and-sets make run and cancel
         * exclusive.
         */
        private final AtomicInteger state = new AtomicInteger();
        private final RateLimiter.PendingEvent pending;
        private final String reason;

        public ProbeTask(RateLimiter.PendingEvent pending, String reason) {
            this.pending = pending;
            this.reason = reason;
        }

        /**
         * Only a task not yet started is cancelled; it then clears activeTask if it still holds
         * it.
         */
        public void cancel() {
            if (state.compareAndSet(0, 2)) {
                AtomicReference<ProbeTask> reference = activeTask;
                do {
                    if (reference.compareAndSet(this, null)) {
                        return;
                    }
                } while (reference.get() == this);
            }
        }

        @Override
        public void run() {
            if (!state.compareAndSet(0, 1)) {
                return;
            }
            try {
                boolean acquired;
                synchronized (ProbeSampler.this) {
                    // Checked under the lock together with the limiter, so the rate limit is
                    // charged only for a task that is still current.
                    if (!ready || taskGeneration != generation || span != currentSpan) {
                        return;
                    }
                    long uptime = clock.uptimeMillis();
                    long elapsed = toElapsed(uptime);
                    lastElapsed = elapsed;
                    acquired = reportLimiter.tryAcquire(pending.priority, elapsed, uptime, pending.timestamp);
                }
                if (!acquired) {
                    return;
                }
                try {
                    // Resource sampling runs outside the lock; the sampler is reset when this span
                    // differs from the last one sampled.
                    if (pendingSpan != span) {
                        resourceSampler.reset();
                        pendingSpan = span;
                    }
                    RequestStats stats = resourceSampler.sample();
                    if (stats == null) {
                        stats = emptyResourceSample();
                    }
                    // Checked again because sampling may have stopped or the span changed while
                    // the sample was taken.
                    if (taskGeneration == generation && span == currentSpan) {
                        publishResource(stats.withSpan(span.start, span.end), reason);
                    }
                } finally {
                    // Reached only after a successful acquire.
                    reportLimiter.clearInFlight();
                }
            } finally {
                // Whatever happened, the task frees its slot and, if it held it, starts the next
                // pending event.
                state.set(2);
                boolean cleared = false;
                AtomicReference<ProbeTask> reference = activeTask;
                do {
                    if (reference.compareAndSet(this, null)) {
                        cleared = true;
                        break;
                    }
                } while (reference.get() == this);
                if (cleared) {
                    startPendingTask();
                }
            }
        }
    }

    /**
     * Counts events during one sampling window; successors share the same
     * lineage and activity flag.
     */
    public static final class SampleToken {
        /**
         * Event count for the window; -1 once sealed by rollWindow.
         */
        final AtomicLong counter = new AtomicLong();
        final Object lineage;
        final AtomicBoolean activitySeen;

        public SampleToken() {
            lineage = new Object();
            activitySeen = new AtomicBoolean();
        }

        /**
         * Fails once sealed; saturates at Long.MAX_VALUE instead of wrapping.
         */
        private boolean tryIncrement() {
            long current;
            do {
                current = counter.get();
                if (current < 0L) {
                    return false;
                }
            } while (!counter.compareAndSet(current, current == Long.MAX_VALUE ? current : 1L + current));
            return true;
        }

        /**
         * Successor after a window roll: fresh counter, same lineage and shared activity flag.
         */
        public SampleToken(SampleToken previous) {
            lineage = previous.lineage;
            activitySeen = previous.activitySeen;
        }
    }

    /**
     * Names are what reasonByKey stores and ProbeTasks attach to resource samples.
     */
    public enum ReportReason {
        PROBE_TIMEOUT,
        PROBE_RECOVER,
        BUSINESS,
        HEALTH,
        CONFIG_UPDATE,
        RESUME
    }

    /**
     * Pairs a window report with its sequence for storeResponseFor.
     */
    public static final class SequencedReport {
        final long sequence;
        final IntervalReport report;

        public SequencedReport(long sequence, IntervalReport report) {
            this.sequence = sequence;
            this.report = report;
        }
    }
}
