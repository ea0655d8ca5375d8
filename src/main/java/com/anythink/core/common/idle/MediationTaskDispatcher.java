/*
 * Queues ad events for serial processing on the executor and loads settings that decide which
 * periodic monitors to register. dispatchEvent wraps each event in a Runnable on pendingTasks and
 * calls drainQueue. drainQueue keeps at most one drain task posted at a time, so events run one
 * after another in the order they were offered. ConfigLoader.loadConfig reads the AdBean settings,
 * builds the tk, da and anr monitor map for MonitorScheduler, and registers ANR monitoring with
 * MediationUtilsManager once. Depending on the ANR status it also starts or stops
 * IdleTaskScheduler. init() must run before refreshConfig, because configLoader is created there.
 */
package com.anythink.core.common.idle;

import android.text.TextUtils;

import com.anythink.core.api.ATAdRequest;
import com.anythink.core.bid.report.StatsReporter;
import com.anythink.core.common.AdContext;
import com.anythink.core.common.DisplayManager;
import com.anythink.core.common.EventDispatcher;
import com.anythink.core.common.RequestManager;
import com.anythink.core.common.TrackManager;
import com.anythink.core.common.entity.AdResult;
import com.anythink.core.common.model.AdSettings;
import com.anythink.core.common.entity.AdUnit;
import com.anythink.core.common.entity.DispatchEvent;
import com.anythink.core.common.entity.Failure;
import com.anythink.core.common.model.RequestConfig;
import com.anythink.core.common.entity.UnitGroupItem;
import com.anythink.core.common.monitor.anr.AnrInfoHelper;
import com.anythink.core.common.runtime.ConfigManager;
import com.anythink.core.common.tracking.event.EventReporter;
import com.anythink.core.common.tracking.idle.report.AdMonitor;
import com.anythink.core.common.tracking.idle.report.check.probe.IdleProbe;
import com.anythink.core.common.utils.AdUtils;
import com.anythink.core.common.utils.PriceHelper;
import com.anythink.core.common.utils.thread.ConfigReporter;
import com.anythink.core.common.utils.thread.ExecutorConfig;
import com.anythink.core.common.utils.thread.ExecutorTask;
import com.anythink.core.manager.AdPreloadManager;
import com.anythink.core.manager.AdStateManager;
import com.anythink.core.strategy.AdBean;
import com.anythink.core.strategy.ConfigParser;
import com.anythink.core.strategy.Placement;
import com.anythink.core.strategy.StrategyManager;
import com.varbto.utils.api.MediationUtilsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.CommonUtils;

/**
 * 广告事件调度器 - 管理广告事件的分发和监控
 *
 * 功能设计：
 *   - 串行处理广告事件并分发上报
 *   - 根据配置注册 TK、DA 与 ANR 监控
 */
public class MediationTaskDispatcher {

    public static final String TAG = "b";

    /**
     * Floor applied when a configured tk or da delay reads as exactly 0; other values are kept as
     * they are.
     */
    private static final int MIN_DELAY_MS = 50;

    /**
     * An inner class so its monitor callbacks can reach the outer dispatcher. If settings are
     * null, the fields keep the values from the previous load.
     */
    public final class ConfigLoader {

        /**
         * Set before the ANR registration attempt, so a registration that throws is never retried
         * on later loads.
         */
        private boolean anrRegistered;
        boolean anrEnabled;
        boolean anrDebuggable;
        long daDelayMs;
        long tkDelayMs;
        long daIntervalMs;
        long tkIntervalMs;

        /**
         * Synchronized so concurrent refreshes cannot interleave field writes or ANR registration.
         * For example, a tk delay of 0 becomes 50. On a first load with null settings, both delays
         * become 50 and both intervals stay 0.
         */
        public synchronized void loadConfig(boolean immediate) {
            AdBean setting = ConfigParser.getInstance();
            try {
                if (setting != null) {
                    tkDelayMs = setting.getTkDelayMs();
                    daDelayMs = setting.getDaDelayMs();
                    tkIntervalMs = setting.getTkIntervalMs();
                    daIntervalMs = setting.getDaIntervalMs();
                    anrEnabled = setting.getAnrEnabled() == 1;
                    anrDebuggable = setting.getAnrDebuggable() == 1;
                }
                if (tkDelayMs == 0) {
                    tkDelayMs = MIN_DELAY_MS;
                }
                if (daDelayMs == 0) {
                    daDelayMs = MIN_DELAY_MS;
                }

                // A fresh map is built on each load and handed whole to MonitorScheduler.
                Map<String, MonitorScheduler.Monitor> monitors = new HashMap<>();
                // Each monitor timeout goes back through startTkMonitor or startDaMonitor, which
                // post a task to the executor.
                if (!isTkDisabledFor(MediationTaskDispatcher.this)) {
                    monitors.put("tk",
                            new MonitorScheduler.Monitor(tkIntervalMs,
                                    new MonitorScheduler.Callback() {
                                        @Override
                                        public void onTimeout() {
                                            startTkMonitor();
                                        }
                                    }));
                }
                if (!isDaDisabledFor(MediationTaskDispatcher.this)) {
                    monitors.put("da",
                            new MonitorScheduler.Monitor(daIntervalMs,
                                    new MonitorScheduler.Callback() {
                                        @Override
                                        public void onTimeout() {
                                            startDaMonitor();
                                        }
                                    }));
                }
                boolean anrAllowed = anrEnabled;
                boolean anrApplied = false;
                if (anrAllowed) {
                    try {
                        boolean debuggable = anrDebuggable;
                        // Registration happens at most once per loader, even though ANR settings
                        // are re-read on every load.
                        if (!anrRegistered) {
                            anrRegistered = true;
                            try {
                                MediationUtilsManager.getInstance(ConfigManager.getInstance().getContext())
                                        .registerAnrSdk(1,
                                                AnrInfoHelper.createDefaultProvider());
                                MediationUtilsManager.getInstance(ConfigManager.getInstance().getContext())
                                        .initAnrMonitoring(5000L,
                                                debuggable, anrAllowed);
                            } catch (Throwable ignored) {
                            }
                        }
                        // Any status other than 1 stops the idle scheduler and adds an anr monitor
                        // with interval 0, whose timeouts post IdleProbeTask. A status of 1 or
                        // null settings starts the idle scheduler instead.
                        if (setting != null && setting.getAnrStatus() != 1) {
                            IdleTaskScheduler.getInstance().stop();
                            monitors.put("anr",
                                    new MonitorScheduler.Monitor(0L,
                                            new AnrTimeoutCallback(MediationTaskDispatcher.this)));
                        } else {
                            IdleTaskScheduler.getInstance().start();
                        }
                        // Reached only if the whole branch completes; an exception from stop() or
                        // start() leaves this false.
                        anrApplied = true;
                    } catch (Throwable ignored) {
                    }
                }
                // ANR 未启用或处理异常时停止空闲调度
                if (!anrApplied) {
                    // Also covers the case where ANR is disabled, so the idle scheduler never runs
                    // without ANR enabled.
                    IdleTaskScheduler.getInstance().stop();
                }
                // Registered even when the map is empty, for example with tk and da disabled and
                // ANR status 1.
                MonitorScheduler.getInstance().register(monitors);

                // An immediate load also posts a DelayedCheckTask, which starts the tk and da
                // monitors once with refresh false.
                if (immediate) {
                    MediationTaskDispatcher dispatcher = MediationTaskDispatcher.this;
                    ConfigReporter.getInstance().post(
                            new ExecutorTask(ExecutorConfig.MONITOR_CHECK, new DelayedCheckTask(dispatcher)));
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Before any load these return 0; afterwards they return the last loaded values.
         */
        public long getDaDelayMs() {
            return daDelayMs;
        }

        public long getTkDelayMs() {
            return tkDelayMs;
        }

        /**
         * True for null settings or status 1, the same cases that start the idle scheduler in
         * loadConfig.
         */
        private static boolean isAnrDisabled(AdBean setting) {
            return setting == null || setting.getAnrStatus() == 1;
        }

        /**
         * Performs the same one-time registration that loadConfig does inline.
         */
        private void registerAnr(boolean enabled, boolean debuggable) {
            if (!anrRegistered) {
                anrRegistered = true;
                try {
                    MediationUtilsManager.getInstance(ConfigManager.getInstance().getContext())
                            .registerAnrSdk(1, AnrInfoHelper.createDefaultProvider());
                    MediationUtilsManager.getInstance(ConfigManager.getInstance().getContext())
                            .initAnrMonitoring(5000L, debuggable, enabled);
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Performs the same status branch that loadConfig does inline: it either stops idle
         * scheduling and adds the anr monitor, or starts idle scheduling.
         */
        private void applyAnrConfig(AdBean setting, Map<String, MonitorScheduler.Monitor> monitors) {
            if (setting != null && setting.getAnrStatus() != 1) {
                IdleTaskScheduler.getInstance().stop();
                monitors.put("anr",
                        new MonitorScheduler.Monitor(0L,
                                new AnrTimeoutCallback(MediationTaskDispatcher.this)));
                return;
            }
            IdleTaskScheduler.getInstance().start();
        }
    }

    /**
     * Each timeout posts a new IdleProbeTask rather than running the probe on the timeout's
     * thread.
     */
    private static final class AnrTimeoutCallback implements MonitorScheduler.Callback {
        final MediationTaskDispatcher dispatcher;

        public AnrTimeoutCallback(MediationTaskDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onTimeout() {
            ExecutorTask task = new ExecutorTask(ExecutorConfig.IDLE_PROBE,
                    new IdleProbeTask(dispatcher));
            ConfigReporter.getInstance().post(task);
        }
    }

    private static final class DelayedCheckTask implements Runnable {
        final MediationTaskDispatcher dispatcher;

        public DelayedCheckTask(MediationTaskDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void run() {
            // Re-checks the disabled flags when it runs, and swallows any error thrown while
            // starting a monitor.
            try {
                if (!isTkDisabledFor(dispatcher)) {
                    AdMonitor.getInstance();
                    AdMonitor.startTkMonitor(false);
                }
                if (!isDaDisabledFor(dispatcher)) {
                    AdMonitor.getInstance();
                    AdMonitor.startDaMonitor(false);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static final class StartTkMonitorTask implements Runnable {
        final MediationTaskDispatcher dispatcher;
        /**
         * Always false, so every start from this task passes refresh as false.
         */
        final boolean refresh = false;

        public StartTkMonitorTask(MediationTaskDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void run() {
            try {
                AdMonitor.getInstance();
                AdMonitor.startTkMonitor(refresh);
            } catch (Throwable ignored) {
            }
        }
    }

    private static final class StartDaMonitorTask implements Runnable {
        final MediationTaskDispatcher dispatcher;
        /**
         * Always false, matching StartTkMonitorTask.
         */
        final boolean refresh = false;

        public StartDaMonitorTask(MediationTaskDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void run() {
            try {
                AdMonitor.getInstance();
                AdMonitor.startDaMonitor(refresh);
            } catch (Throwable ignored) {
            }
        }
    }

    private static final class IdleProbeTask implements Runnable {
        final MediationTaskDispatcher dispatcher;

        public IdleProbeTask(MediationTaskDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void run() {
            try {
                // Runs with a null callback, so the probe result is not reported back, unlike in
                // IdleTaskScheduler.
                IdleProbe probe = new IdleProbe();
                probe.probe(null);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile MediationTaskDispatcher instance;

    /**
     * Only incrementRequestCount changes this value, and only getRequestCount reads it.
     */
    private final AtomicLong requestCount = new AtomicLong(0);
    /**
     * These flags gate dispatchEvent, cacheAdResult, the monitor starts and which monitors
     * loadConfig registers.
     */
    private boolean tkDisabled;
    private boolean daDisabled;

    /**
     * A FIFO queue that any thread may add to; only the drain task removes items.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    /**
     * True while a drain task is posted or running; it keeps a second drain from being posted.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Static and assigned only in init(); it is null until init() has run.
     */
    private static ConfigLoader configLoader;

    private final AtomicBoolean initialized = new AtomicBoolean(false);

    public static MediationTaskDispatcher getInstance() {
        if (instance == null) {
            synchronized (MediationTaskDispatcher.class) {
                if (instance == null) {
                    instance = new MediationTaskDispatcher();
                }
            }
        }
        return instance;
    }

    public final void init() {
        // Only the first call creates the loader and posts the initial load.
        if (initialized.getAndSet(true)) return;
        configLoader = new ConfigLoader();
        ExecutorTask task = new ExecutorTask(ExecutorConfig.INIT_CONFIG,
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The first load runs with immediate false, so no DelayedCheckTask is
                            // posted at startup.
                            refreshConfig(false);
                        } catch (Throwable ignored) {
                        }
                    }
                });
        ConfigReporter.getInstance().post(task);
    }

    public static void post(Runnable r) {
        // Wraps the runnable so it runs on the executor under the POST_TASK config.
        ExecutorTask task = new ExecutorTask(ExecutorConfig.POST_TASK, r);
        ConfigReporter.getInstance().post(task);
    }

    public final long getRequestCount() {
        return requestCount.get();
    }

    public final boolean isTkDisabled() {
        return tkDisabled;
    }

    public final boolean isDaDisabled() {
        return daDisabled;
    }

    private void drainQueue() {
        // The compare-and-set keeps a single drain task in flight; callers that lose simply
        // return, and the running drain loop picks up their events.
        if (!running.compareAndSet(false, true)) return;
        ExecutorTask task = new ExecutorTask(ExecutorConfig.DRAIN_EVENTS,
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Polls until the queue is empty, so events offered during the loop
                            // are handled in the same pass.
                            for (Runnable r = pendingTasks.poll(); r != null; r = pendingTasks.poll()) {
                                r.run();
                            }
                        } finally {
                            running.set(false);
                            // Covers an event offered after the last poll but before running was
                            // reset: its own drainQueue call failed, so the queue is re-checked
                            // here. If a task throws, the remaining events are still drained, but
                            // the throwing event itself is not retried.
                            if (!pendingTasks.isEmpty()) {
                                drainQueue();
                            }
                        }
                    }
                });
        ConfigReporter.getInstance().post(task);
    }

    private void postDelayedCheck() {
        // Posts the same one-shot tk and da start that an immediate config load posts.
        ExecutorTask task = new ExecutorTask(ExecutorConfig.MONITOR_CHECK,
                new DelayedCheckTask(this));
        ConfigReporter.getInstance().post(task);
    }

    private void postIdleProbe() {
        // Posts the same probe that the anr monitor's timeout posts.
        ExecutorTask task = new ExecutorTask(ExecutorConfig.IDLE_PROBE,
                new IdleProbeTask(this));
        ConfigReporter.getInstance().post(task);
    }

    private static void noOp() {
    }

    public final void cacheAdResult(AdResult r) {
        // Posted on its own rather than through pendingTasks, so it is not ordered with queued
        // events.
        if (daDisabled || r == null) return;
        ExecutorTask task = new ExecutorTask(ExecutorConfig.CACHE_RESULT,
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AdMonitor.getInstance().cache(r);
                        } catch (Throwable ignored) {
                        }
                    }
                });
        ConfigReporter.getInstance().post(task);
    }

    public final void incrementRequestCount() {
        requestCount.incrementAndGet();
    }

    public final void dispatchEvent(int eventType, final AdUnit adUnit,
                                    final RequestConfig config, final long fallbackTime) {
        // Dropped without queuing when tk is disabled or the ad unit is null; the event is
        // processed later, on the drain task.
        if (tkDisabled || adUnit == null) return;
        pendingTasks.offer(new Runnable() {
            @Override
            public void run() {
                // 0. 上报事件
                EventReporter.report(eventType, config, false);
                // 1. 类型 4：上报当前广告源及同组广告源的统计
                if (eventType == 4) {
                    // Type 4 first reports the current source's failure stats with its sort price.
                    Failure fail = (config != null) ? config.getFailure() : null;
                    if (fail != null) {
                        StatsReporter.report(fail, true, fail.getSortPrice(), true, false, config);
                    }
                    if (adUnit instanceof AdSettings) {
                        AdSettings settings = (AdSettings) adUnit;
                        String placementId = settings.getPlacementId();
                        Placement placement = StrategyManager.getInstance(
                                ConfigManager.getInstance().getContext()).getPlacement(placementId);
                        if (placement != null) {
                            List<String> unitGroupIds = placement.getUnitGroupIds();
                            if (unitGroupIds != null && unitGroupIds.size() != 0) {
                                AdContext ctx = settings.getAdContext();
                                if (ctx != null) {
                                    // Reports stats for every other group of type 0 that belongs
                                    // to this placement's unit group list and has a different unit
                                    // id from the current one, using the price from the current
                                    // config.
                                    List<UnitGroupItem> allGroups = ctx.getUnitGroupManager().getUnitGroups(placementId);
                                    if (allGroups != null) {
                                        for (UnitGroupItem group : allGroups) {
                                            if (group != null && group.getType() == 0) {
                                                AdSettings groupSettings = group.getAdSettings();
                                                RequestConfig groupConfig = group.getAdapterWrapper().getUnitGroupInfo();
                                                // Evaluates to false when the group config is
                                                // invalid or has no failure.
                                                boolean isHeaderBidding = AdUtils.isValid(groupConfig)
                                                        && groupConfig.getFailure() != null
                                                        ? groupConfig.getFailure().isHeaderBidding() : false;
                                                if (AdUtils.isValid(groupConfig) && unitGroupIds.contains(String.valueOf(groupConfig.getUnitGroupId()))
                                                        && !TextUtils.equals(settings.getUnitId(), groupSettings.getUnitId())) {
                                                    Failure groupFail = groupConfig.getFailure();
                                                    if (groupFail != null) {
                                                        StatsReporter.report(groupFail, false,
                                                                PriceHelper.getPrice(config),
                                                                settings.getFormat() == 1,
                                                                isHeaderBidding, groupConfig);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // 2. 类型 4：记录结果并更新请求与跟踪
                if (eventType == 4) {
                    // Records the result, and for bids that carry a positive price, copies that
                    // price onto the settings.
                    if (adUnit instanceof AdSettings) {
                        if (config != null) {
                            AdPreloadManager.getInstance().record(
                                    (AdSettings) adUnit, config);
                            if (config.isBidding() && config.getPrice() > 0.0) {
                                ((AdSettings) adUnit).setPrice(config.getPrice());
                            }
                        }
                        AdSettings settings = (AdSettings) adUnit;
                        // Ad type 2 also prepares the stored request for the placement.
                        if (settings.getAdType() == 2) {
                            ATAdRequest request = settings.getRequest();
                            RequestManager.getInstance().prepare(
                                    adUnit.getPlacementId(), request);
                        }
                        TrackManager.getInstance().trackShow(
                                adUnit.getPlacementId(),
                                adUnit.getScenarioId(),
                                settings.getStyle());
                    }
                    // 3. 更新广告状态
                    AdStateManager.getInstance().update(adUnit, config);
                }
                // 4. 类型 6：跟踪
                if (eventType == 6) {
                    if (adUnit instanceof AdSettings) {
                        TrackManager.getInstance().trackClick(
                                adUnit.getPlacementId(),
                                adUnit.getScenarioId(),
                                ((AdSettings) adUnit).getStyle());
                    }
                }
                // 5. 获取当前设置
                AdBean setting = CommonUtils.resolveBannerSetting(
                        CommonUtils.getCurrentSettings());
                // 6. 创建事件对象
                DispatchEvent event = new DispatchEvent();
                // The event carries the raw type and unit that are also used for dispatch and
                // caching below.
                event.type = eventType;
                event.unit = adUnit;
                // A fallbackTime of 0 or less means the event is stamped when the drain task runs,
                // not when dispatchEvent was called.
                event.time = (fallbackTime > 0) ? fallbackTime : System.currentTimeMillis();
                // 7. 分发事件
                EventDispatcher.getInstance(
                        ConfigManager.getInstance().getContext())
                        .dispatch(eventType, event, setting);
                // 8. 类型 4：通知显示管理
                if (4 == eventType && adUnit instanceof AdSettings) {
                    // init() is called before every onShow, not just once.
                    DisplayManager.init();
                    DisplayManager.onShow((AdSettings) adUnit);
                }
                // 9. 记录事件
                AdMonitor.getInstance().cache(event);
            }
        });
        // Called after each offer so that the queued event is always picked up.
        drainQueue();
    }

    public final void startDaMonitor() {
        // Returns without posting when da is disabled; the start itself runs on the executor.
        if (daDisabled) return;
        ExecutorTask task = new ExecutorTask(ExecutorConfig.START_DA_MONITOR,
                new StartDaMonitorTask(this));
        ConfigReporter.getInstance().post(task);
    }

    public final void startTkMonitor() {
        // Returns without posting when tk is disabled; otherwise it posts StartTkMonitorTask.
        if (tkDisabled) return;
        ExecutorTask task = new ExecutorTask(ExecutorConfig.START_TK_MONITOR,
                new StartTkMonitorTask(this));
        ConfigReporter.getInstance().post(task);
    }

    public static void refreshConfig(boolean immediate) {
        // Requires init() to have run first, since configLoader is assigned only there.
        configLoader.loadConfig(immediate);
    }

    /**
     * Returns null before init().
     */
    public static ConfigLoader getConfigLoader() {
        return configLoader;
    }

    /**
     * Static accessors expose the private flags to the nested static task classes.
     */
    public static boolean isDaDisabledFor(MediationTaskDispatcher dispatcher) {
        return dispatcher.daDisabled;
    }

    public static boolean isTkDisabledFor(MediationTaskDispatcher dispatcher) {
        return dispatcher.tkDisabled;
    }

    /**
     * Returns the live queue rather than a copy.
     */
    public static ConcurrentLinkedQueue<Runnable> getPendingTasks(MediationTaskDispatcher dispatcher) {
        return dispatcher.pendingTasks;
    }

    public static AtomicBoolean isRunning(MediationTaskDispatcher dispatcher) {
        return dispatcher.running;
    }

    /**
     * Goes through the same single-drain guard as dispatchEvent.
     */
    public static void drainTasks(MediationTaskDispatcher dispatcher) {
        dispatcher.drainQueue();
    }
}
