/*
 * Times one main-thread sample at a time and reports it through SampleListener as MainThreadEvent
 * objects. startSampling records wall and uptime readings and schedules a completion task. While
 * waiting, emitTimeout can be called and emits a TIMEOUT event once the elapsed wall time reaches
 * the threshold. When the scheduled task runs, finishSample ends the sample, emits TIMEOUT if it
 * was not emitted yet and the threshold is reached, then emits a RESPONSE event. Events are built
 * under the instance lock and handed to the listener after it is released; cancel bumps a
 * generation counter so an earlier task does nothing.
 */
package com.anythink.core.common.monitor.anr;

public final class TimeoutSampler {
    public interface SampleListener {
        void onSample(MainThreadEvent event, long token);
    }

    public interface SampleClock {
        long getWallTime();
        long getUptime();
    }

    public interface TaskScheduler {
        void schedule(Runnable task);
        void cancelTask(Runnable task);
    }

    private final SampleClock clock;
    private final TaskScheduler scheduler;
    private final SampleListener listener;
    private int thresholdMs;
    private long token;
    private long baseline;
    private long baselineExtra;
    private long startClock;
    private long startAltClock;
    private long endClock;
    private long endAltClock;
    /**
     * active: a sample is running; finished: its TIMEOUT has already been emitted, so no second
     * one is produced for the same sample.
     */
    private boolean active;
    private boolean finished;
    /**
     * Bumped by cancel; each scheduled task keeps the value from its start and compares it when
     * run.
     */
    private int generation;
    private Runnable pendingTask;

    public TimeoutSampler(SampleClock clock, TaskScheduler scheduler, SampleListener listener, int thresholdMs) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.listener = listener;
        // A threshold of 0 or below becomes 1 ms, here and in setThreshold.
        this.thresholdMs = Math.max(1, thresholdMs);
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized long getToken() {
        return active ? token : -1L;
    }

    private synchronized boolean start(long token) {
        return startSampling(token, 0L, 0L);
    }

    public synchronized boolean startSampling(long token, long baseline, long baselineExtra) {
        // A running sample or a missing clock or scheduler makes the call return false and leaves
        // all state untouched.
        if (active || scheduler == null || clock == null) {
            return false;
        }
        this.token = token;
        this.baseline = baseline;
        this.baselineExtra = baselineExtra;
        this.startClock = clock.getWallTime();
        this.startAltClock = clock.getUptime();
        this.active = true;
        this.finished = false;
        this.endClock = 0L;
        this.endAltClock = 0L;
        // 捕获当前代数，cancel() 之后旧任务不再生效
        final int taskGeneration = generation;
        pendingTask = new Runnable() {
            @Override
            public final void run() {
                completeSample(TimeoutSampler.this, taskGeneration);
            }
        };
        scheduler.schedule(pendingTask);
        return true;
    }

    /**
     * Works even when idle; a task that already started running still returns early because its
     * captured generation no longer matches.
     */
    public synchronized void cancel() {
        generation++;
        active = false;
        finished = false;
        if (pendingTask != null && scheduler != null) {
            scheduler.cancelTask(pendingTask);
        }
        pendingTask = null;
    }

    public void emitTimeout() {
        final long startWall;
        final long startAlt;
        final long endClock;
        final long endAltClock;
        final long sampledWindowMs;
        final long baseline;
        final long baselineExtra;
        final long token;
        // Fields are copied to locals under the lock so the listener runs without holding it.
        synchronized (this) {
            if (!active || finished || clock == null) {
                return;
            }
            final long now = clock.getWallTime();
            long elapsed = now - startClock;
            // Example: threshold 5000 and start 1000: a call at 5500 returns with nothing changed,
            // a call at 6000 marks finished and emits.
            if (elapsed < thresholdMs) {
                return;
            }
            finished = true;
            this.endClock = now;
            this.endAltClock = clock.getUptime();
            startWall = startClock;
            startAlt = startAltClock;
            endClock = this.endClock;
            endAltClock = this.endAltClock;
            sampledWindowMs = Math.max(0L, endClock - startClock);
            baseline = this.baseline;
            baselineExtra = this.baselineExtra;
            token = this.token;
        }
        final MainThreadEvent event = new MainThreadEvent(
                startWall,
                0L,
                endClock,
                0L,
                endAltClock,
                endClock,
                true,
                true,
                true,
                false,
                startAlt,
                0L,
                endAltClock,
                token,
                MainThreadEvent.EventKind.TIMEOUT,
                baseline,
                baselineExtra,
                sampledWindowMs,
                startWall
        );
        dispatch(event, token);
    }

    public synchronized void setThreshold(int thresholdMs) {
        this.thresholdMs = Math.max(1, thresholdMs);
    }

    private void finishSample(int taskGeneration) {
        final long token;
        final MainThreadEvent timeoutEvent;
        final MainThreadEvent responseEvent;
        synchronized (this) {
            if (taskGeneration != generation || !active || clock == null) {
                return;
            }
            // The task is already running, so cancel no longer needs to remove it from the
            // scheduler.
            pendingTask = null;
            final long endClock = clock.getWallTime();
            final long endAltClock = clock.getUptime();
            boolean alreadyTimeout = finished;
            long baseline = this.baseline;
            long baselineExtra = this.baselineExtra;
            token = this.token;
            long startWall = startClock;
            long startAlt = startAltClock;
            long wallDelta = Math.max(0L, endClock - startClock);
            // Example: threshold 5000, no earlier TIMEOUT and 3000 ms elapsed: responded is false
            // and only the RESPONSE event is dispatched.
            boolean responded = alreadyTimeout || wallDelta >= thresholdMs;
            timeoutEvent = alreadyTimeout ? null : (wallDelta >= thresholdMs ? new MainThreadEvent(
                    startWall,
                    0L,
                    endClock,
                    0L,
                    endAltClock,
                    endClock,
                    true,
                    true,
                    true,
                    false,
                    startAlt,
                    0L,
                    endAltClock,
                    token,
                    MainThreadEvent.EventKind.TIMEOUT,
                    baseline,
                    baselineExtra,
                    wallDelta,
                    startWall
            ) : null);
            // End readings are stored only when this call emits the TIMEOUT. If emitTimeout
            // already did, the RESPONSE event is built with both its earlier end readings and the
            // current ones. With no timeout at all, the stored readings stay 0.
            if (timeoutEvent != null) {
                this.finished = true;
                this.endClock = endClock;
                this.endAltClock = endAltClock;
            }
            // Clearing active before dispatch lets startSampling begin a new sample while
            // listeners of this one still run.
            this.active = false;
            responseEvent = new MainThreadEvent(
                    startWall,
                    endClock,
                    this.endClock,
                    wallDelta,
                    endAltClock,
                    endClock,
                    true,
                    responded,
                    responded,
                    responded,
                    startAlt,
                    endAltClock,
                    this.endAltClock,
                    token,
                    MainThreadEvent.EventKind.RESPONSE,
                    baseline,
                    baselineExtra,
                    0L,
                    startWall
            );
        }
        // TIMEOUT always goes out before RESPONSE for the same token.
        if (timeoutEvent != null) {
            dispatch(timeoutEvent, token);
        }
        dispatch(responseEvent, token);
    }

    /**
     * Entry point of the scheduled Runnable; the generation check in finishSample decides whether
     * it has any effect.
     */
    public static void completeSample(TimeoutSampler sampler, int taskGeneration) {
        sampler.finishSample(taskGeneration);
    }

    private void dispatch(MainThreadEvent event, long token) {
        // Without a listener, events are built and then dropped.
        if (listener != null) {
            listener.onSample(event, token);
        }
    }
}
