/*
 * Runs a one-shot idle probe through a timed cycle. start() arms a 120 s cold-start timer, and its
 * task calls onQueueIdle, which registers an IdleNotifier callback and arms a 120 s fallback
 * timer. Whichever of the two fires first posts IdleCheckTask to the executor, and idlePending
 * ensures only one of them does. When the probe reports ready, the scheduler is marked released
 * and stops for good; a timeout, a failure or a thrown error re-arms a 360 s wait and then calls
 * onQueueIdle again. Atomic flags carry the shared state between timer tasks and the notifier
 * callback, and stop() cancels every timer and unregisters the callback.
 */
package com.anythink.core.common.idle;

import com.anythink.core.common.runtime.ConfigManager;
import com.anythink.core.common.tracking.idle.report.check.probe.IdleProbe;
import com.anythink.core.common.utils.thread.ConfigReporter;
import com.anythink.core.common.utils.thread.ExecutorConfig;
import com.anythink.core.common.utils.thread.ExecutorTask;

import java.io.File;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 空闲任务调度器 - 在主线程空闲时执行空闲检测
 *
 * <p>调度模型：
 * <pre>
 * 冷启动 (120s) ──→ onQueueIdle ──→ 等待主线程空闲，maxIdleWait 兜底 (120s)
 *                                             ↓
 *                                         空闲检测
 *                                             ↓
 * 检测完成 → 停止调度；检测失败/超时 → 等待间隔 (360s) → onQueueIdle
 * </pre>
 */
public final class IdleTaskScheduler {

    private static final String TAG = "a";

    /** 冷启动延迟 */
    private static final long COLD_START_TIMEOUT_MS = 120_000L;
    /** 空闲等待间隔 */
    private static final long WAIT_INTERVAL_MS = 360_000L;
    /** 最大空闲等待兜底 */
    private static final long MAX_IDLE_TIMEOUT_MS = 120_000L;

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile IdleTaskScheduler instance;

    private IdleTaskScheduler() {
    }

    public static IdleTaskScheduler getInstance() {
        if (instance == null) {
            synchronized (IdleTaskScheduler.class) {
                if (instance == null) {
                    instance = new IdleTaskScheduler();
                }
            }
        }
        return instance;
    }

    /**
     * True from start() until stop() or a ready probe result; each timer task checks it, so tasks
     * that fire late do nothing.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * True while a callback and a fallback timer wait for the same idle event; the compare-and-set
     * in onIdleSignal lets only the first signal through.
     */
    private final AtomicBoolean idlePending = new AtomicBoolean(false);
    /**
     * True from posting IdleCheckTask until the probe reports an outcome; onQueueIdle ignores idle
     * events while it is set.
     */
    private final AtomicBoolean dispatching = new AtomicBoolean(false);
    /**
     * Prevents a second callback from being registered with IdleNotifier; it is reset only by
     * clearIdleCallback, under lock.
     */
    private final AtomicBoolean callbackRegistered = new AtomicBoolean(false);
    /**
     * Set only by onReady and never reset, after which start() returns early every time.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    private final Object lock = new Object();

    /**
     * 冷启动延迟任务句柄
     */
    private volatile ScheduledFuture<?> coldStartFuture;
    /**
     * waitFuture holds the 360 s retry timer and idleFuture the 120 s fallback; each task nulls
     * its own handle when it runs.
     */
    private volatile ScheduledFuture<?> waitFuture;
    private volatile ScheduledFuture<?> idleFuture;

    private volatile IdleNotifier.IdleCallback idleCallback;

    /**
     * 启动调度器，开始冷启动计时
     */
    public void start() {
        // Once a probe has succeeded, the scheduler cannot be restarted; the compare-and-set makes
        // repeat calls no-ops while it runs.
        if (released.get()) return;
        if (!started.compareAndSet(false, true)) return;

        // Drops timer handles left over from an earlier run so only one cold-start timer is
        // pending.
        cancelColdStart();
        cancelWaitInterval();

        coldStartFuture = ConfigReporter.getInstance().schedule(
                new ExecutorTask(ExecutorConfig.COLD_START, new ColdStartTask(this)),
                COLD_START_TIMEOUT_MS);
    }

    /**
     * 停止调度器，释放所有回调和句柄
     */
    public void stop() {
        // getAndSet makes a second stop() return without cancelling anything again.
        if (!started.getAndSet(false)) return;

        // Cleared before the callback is removed, so a callback already in flight fails the
        // compare-and-set in onIdleSignal and dispatches nothing.
        idlePending.set(false);

        cancelColdStart();
        cancelWaitInterval();
        cancelMaxIdleWait();
        clearIdleCallback();
    }

    /**
     * 手动触发idle事件
     * 仅当调度器已启动时有效
     */
    private void onManualTrigger() {
        if (!started.get()) return;
        onQueueIdle("MANUAL");
    }

    /**
     * Entry point for the cold-start, wait-interval and manual triggers. When idle checking is
     * disabled in config, it re-arms the 360 s wait and polls again instead of registering.
     */
    private void onQueueIdle(String reason) {
        if (!started.get()) return;

        if (!ConfigManager.getInstance().isIdleEnabled()) {
            scheduleWaitInterval();
            return;
        }

        if (dispatching.get()) return;

        // Only the first entry in a cycle registers a callback and arms a fallback; later entries
        // return while a wait is pending.
        if (idlePending.compareAndSet(false, true)) {
            registerIdleCallback(reason);
            scheduleMaxIdleWait(reason);
        }
    }

    /**
     * The callback is built outside the lock, but started and idlePending are re-checked under it,
     * so a stop() that races in between leaves nothing registered.
     */
    private void registerIdleCallback(String reason) {
        IdleNotifier.IdleCallback callback = new IdleNotifier.IdleCallback() {
            @Override
            public void onIdle() {
                // The callback removes itself before signalling, so it fires at most once per
                // registration.
                clearIdleCallback();
                onIdleSignal("MAIN_QUEUE_IDLE");
            }
        };

        synchronized (lock) {
            if (!started.get() || !idlePending.get()) return;
            if (!callbackRegistered.compareAndSet(false, true)) return;

            idleCallback = callback;
            IdleNotifier.getInstance().register(callback);
        }
    }

    private void cancelMaxIdleWait() {
        ConfigReporter.getInstance();
        ConfigReporter.cancel(idleFuture);
        idleFuture = null;
    }

    private void scheduleMaxIdleWait(String reason) {
        // Cancels any earlier fallback so that only one is pending.
        cancelMaxIdleWait();

        idleFuture = ConfigReporter.getInstance().schedule(
                new ExecutorTask(ExecutorConfig.MAX_IDLE_WAIT, new Runnable() {
                    @Override
                    public void run() {
                        idleFuture = null;
                        onIdleSignal("MAX_IDLE_WAIT_TIMEOUT");
                    }
                }),
                MAX_IDLE_TIMEOUT_MS);
    }

    /**
     * Both the idle callback and the fallback timeout arrive here, and the winner removes the
     * other. For example, idle at 30 s cancels the timer; if no idle comes, the timeout at 120 s
     * removes the callback.
     */
    private void onIdleSignal(String signal) {
        if (!idlePending.compareAndSet(true, false)) return;

        if ("MAIN_QUEUE_IDLE".equals(signal)) {
            cancelMaxIdleWait();
        } else {
            clearIdleCallback();
        }

        // Cleanup above runs even after stop(); the dispatching compare-and-set stops a second
        // probe from being posted.
        if (!started.get()) return;
        if (!dispatching.compareAndSet(false, true)) return;

        try {
            ExecutorTask task = new ExecutorTask(ExecutorConfig.IDLE_PROBE, new IdleCheckTask(this));
            ConfigReporter.getInstance().post(task);
        } catch (Throwable t) {
            // If posting fails, the flag is reset and a retry is armed so the cycle continues.
            dispatching.set(false);
            scheduleWaitInterval();
        }
    }

    private void scheduleWaitInterval() {
        // Does nothing once stopped, including after onReady; any pending wait is replaced, so
        // only one retry timer exists.
        if (!started.get()) return;
        cancelWaitInterval();

        waitFuture = ConfigReporter.getInstance().schedule(
                new ExecutorTask(ExecutorConfig.WAIT_INTERVAL, new Runnable() {
                    @Override
                    public void run() {
                        waitFuture = null;
                        onQueueIdle("WAIT_INTERVAL");
                    }
                }),
                WAIT_INTERVAL_MS);
    }

    private void startIdleCheck() {
        // If stop() ran between the post and this task, the task releases dispatching and ends
        // without a retry.
        if (!started.get()) {
            dispatching.set(false);
            return;
        }

        // Shared with the listener, so exactly one of the listener outcomes or the catch block
        // resets dispatching; a probe that calls back and then throws schedules only one retry.
        AtomicBoolean completed = new AtomicBoolean(false);

        try {
            IdleProbe probe = new IdleProbe();
            probe.probe(new IdleStateListener(this, completed));
        } catch (Throwable t) {
            if (completed.compareAndSet(false, true)) {
                dispatching.set(false);
                scheduleWaitInterval();
            }
        }
    }

    private void scheduleColdStart() {
        // Arms a cold-start timer as start() does, but without its released and started checks.
        coldStartFuture = ConfigReporter.getInstance().schedule(
                new ExecutorTask(ExecutorConfig.COLD_START, new ColdStartTask(this)),
                COLD_START_TIMEOUT_MS);
    }

    private void cancelColdStart() {
        ConfigReporter.getInstance();
        ConfigReporter.cancel(coldStartFuture);
        coldStartFuture = null;
    }

    private void cancelWaitInterval() {
        ConfigReporter.getInstance();
        ConfigReporter.cancel(waitFuture);
        waitFuture = null;
    }

    /**
     * Swaps the field out under lock and unregisters outside it; repeat calls find null and skip
     * unregistering.
     */
    private void clearIdleCallback() {
        IdleNotifier.IdleCallback toUnregister;

        synchronized (lock) {
            toUnregister = idleCallback;
            idleCallback = null;
            callbackRegistered.set(false);
        }

        if (toUnregister != null) {
            IdleNotifier.getInstance().unregister(toUnregister);
        }
    }

    private static final class ColdStartTask implements Runnable {

        private final IdleTaskScheduler scheduler;

        ColdStartTask(IdleTaskScheduler scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        public void run() {
            // Clears its own handle before entering onQueueIdle.
            scheduler.coldStartFuture = null;
            scheduler.onQueueIdle("COLD_START_READY");
        }
    }

    private static final class IdleCheckTask implements Runnable {

        private final IdleTaskScheduler scheduler;

        IdleCheckTask(IdleTaskScheduler scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        public void run() {
            // Runs on the executor so the probe does not run on the thread that signalled idle.
            scheduler.startIdleCheck();
        }
    }

    private static final class IdleStateListener implements IdleProbe.ProbeCallback {

        private final IdleTaskScheduler scheduler;
        private final AtomicBoolean completed;

        IdleStateListener(IdleTaskScheduler scheduler, AtomicBoolean completed) {
            this.scheduler = scheduler;
            this.completed = completed;
        }

        @Override
        public void onReady() {
            // A ready result ends the cycle: no timer is re-armed, and released blocks any later
            // start().
            if (!completed.compareAndSet(false, true)) return;

            scheduler.released.set(true);
            scheduler.started.set(false);
            scheduler.dispatching.set(false);
        }

        /**
         * Progress reports are ignored, so the outcome is still pending.
         */
        @Override
        public void onProgress() {
        }

        @Override
        public void onTimeout() {
            // A timeout and a failure are handled the same way: a retry after 360 s.
            if (!completed.compareAndSet(false, true)) return;

            scheduler.dispatching.set(false);
            scheduler.scheduleWaitInterval();
        }

        @Override
        public void onFailure() {
            if (!completed.compareAndSet(false, true)) return;

            scheduler.dispatching.set(false);
            scheduler.scheduleWaitInterval();
        }
    }

    /**
     * Returns the file name, or the literal text "null" when no file is given.
     */
    private static String safeFileName(File f) { return f != null ? f.getName() : "null"; }
}
