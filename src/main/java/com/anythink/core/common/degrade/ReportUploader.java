/*
 * Turns a recorded chain of placement decisions into a JSON report and sends it through the stats
 * reporter on a background executor. enqueueReport fills a record from the ad settings and the
 * current session, picks a session id, and hands the record and chain to a task run on the current
 * executor. buildReport serializes the chain into the record's payload before reporting it. The
 * executor and event queue live in volatile statics that fall back to their defaults when they are
 * set to null.
 */
package com.anythink.core.common.degrade;

import com.anythink.core.api.ATAdRequest;
import com.anythink.core.common.config.ConfigManager;
import com.anythink.core.common.model.AdSettings;
import com.anythink.core.common.model.ReportRecord;
import com.anythink.core.common.thread.pool.ConfigReporter;
import com.anythink.core.common.thread.pool.ExecutorConfig;
import com.anythink.core.common.thread.pool.ExecutorTask;
import com.anythink.core.common.tracking.StatsReporter;

import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventQueue;
import unnamed.ExecutorWrapper;
import unnamed.Logger;
import unnamed.MultiTask;

public final class ReportUploader {

    public static final String REPORT_APP_ID = "1004781";

    /**
     * Default executor and queue, which the setters and resetDefaults restore when given null.
     */
    private static final Executor defaultExecutor = new ExecutorWrapper((byte) 3);

    private static final EventQueue defaultReporter = new Logger();

    /**
     * Volatile so that enqueueReport on any thread sees the latest replacement without locking.
     */
    private static volatile Executor currentExecutor = defaultExecutor;

    private static volatile EventQueue reporter = defaultReporter;

    private ReportUploader() {
    }

    private static ReportRecord createRecord(AdSettings settings) {
        ReportRecord record = new ReportRecord(null, null);
        record.appId = REPORT_APP_ID;
        record.placementId = settings.getPlacementId();
        record.placementKey = settings.getPlacementKey();
        record.adSourceType = settings.getAdSourceType();
        record.networkFirmId = String.valueOf(settings.getNetworkFirmId());
        // Numeric settings are stored as their decimal strings.
        record.requestCount = String.valueOf(settings.getRequestCount());
        record.loadType = String.valueOf(settings.getFormatType());
        record.ruleId = settings.getRuleId();
        record.ruleName = settings.getRuleName();
        record.adFormat = settings.getAdFormat();
        record.scenario = settings.getScenario();
        record.scene = settings.getScene();
        record.bidType = settings.getBidType();
        record.sdkVersion = settings.getSdkVersion();

        ATAdRequest request = settings.getRequest();
        // Without a request the channel source is left unset.
        if (request != null) {
            record.channelSource = request.getChannelSource();
        }

        // If reading the session id fails it is left null, and enqueueReport later replaces that
        // with s-unknown.
        try {
            record.sessionId = ConfigManager.getInstance().getSessionId();
        } catch (Throwable e) {
            record.sessionId = null;
        }

        return record;
    }

    private static void buildReport(ReportRecord record, ChainTracker.Chain chain, String sessionId, EventQueue handler) {
        // Failures while building or sending are swallowed, so callers on the report path never
        // see an exception.
        try {
            String payload = buildJson(chain, sessionId);
            record.payload = payload;
            StatsReporter.report(record);
        } catch (Throwable e) {
            // Reporting failures are ignored.
        }
    }

    /**
     * Produces an object with psid, the chain array in entry order, the truncated and dropped
     * values, and an end object. A null error code is written as an empty string, so the err_code
     * key is always present.
     */
    private static String buildJson(ChainTracker.Chain chain, String sessionId) throws JSONException {
        JSONArray chainArray = new JSONArray();
        for (PlacementDecision unit : chain.entries) {
            chainArray.put(buildChainEntry(unit));
        }

        JSONObject end = new JSONObject();
        end.put("reason", chain.reason);
        end.put("t_ms", chain.elapsedMs);
        end.put("err_code", chain.errCode != null ? chain.errCode : "");
        end.put("mode", chain.mode);

        return new JSONObject()
                .put("psid", sessionId)
                .put("chain", chainArray)
                .put("truncated", chain.truncated)
                .put("dropped", chain.dropped)
                .put("end", end)
                .toString();
    }

    /**
     * Each entry records its timestamp, the counters of domains 1 to 4 under named keys, the app
     * policy and the placement limits. Boolean switches are written as 2 when on and 0 when off,
     * except req_wf_after_bid and load_limit, which use 1 and 0. load_limit is 1 only for REJECT
     * mode.
     */
    private static JSONObject buildChainEntry(PlacementDecision unit) throws JSONException {
        JSONObject levels = new JSONObject();
        levels.put("task_backlog", unit.counterAt(1));
        levels.put("cpu", unit.counterAt(2));
        levels.put("memory_heap", unit.counterAt(3));
        levels.put("main_thread", unit.counterAt(4));

        JSONObject app = new JSONObject();
        app.put("share_pl_sw", unit.appPolicy().isActive() ? 2 : 0);

        Limits placement = unit.limits();
        JSONObject placementActions = new JSONObject();
        placementActions.put("parallel_req_num", placement.getLimit());
        placementActions.put("banner_refresh_t", placement.getTimeout());
        placementActions.put("auto_req_sw", placement.isDisabled() ? 2 : 0);
        placementActions.put("req_mode", placement.getMinValue());
        placementActions.put("bid_interval", placement.getMinDuration());
        placementActions.put("max_cached_num", placement.getMaxValue());
        placementActions.put("req_wf_after_bid", placement.isForced() ? 1 : 0);
        placementActions.put("bid_fail_retry", placement.isBlocked() ? 2 : 0);
        placementActions.put("load_limit", placement.getMode() == Rule.Mode.REJECT ? 1 : 0);

        return new JSONObject()
                .put("t_ms", unit.timestamp())
                .put("domain_levels", levels)
                .put("app_actions", app)
                .put("placement_actions", placementActions);
    }

    private static void resetDefaults() {
        currentExecutor = defaultExecutor;
        reporter = defaultReporter;
    }

    public static void report(ReportRecord record, ChainTracker.Chain chain, String sessionId, EventQueue handler) {
        buildReport(record, chain, sessionId, handler);
    }

    public static void execute(Runnable runnable) {
        submit(runnable);
    }

    /**
     * Wraps the runnable in a task tagged with ExecutorConfig.H and enqueues it on the config
     * reporter instead of running it directly.
     */
    private static void submit(Runnable runnable) {
        ConfigReporter.getInstance().enqueue(new ExecutorTask(ExecutorConfig.H, runnable));
    }

    /**
     * The queue and the executor are each read once into locals, so one task gets a consistent
     * pair even if they are swapped concurrently. Returns false instead of throwing if building
     * the record or submitting the task fails, for example when the executor rejects the task.
     */
    public static boolean enqueueReport(AdSettings settings, ChainTracker.Chain chain) {
        try {
            ReportRecord record = createRecord(settings);
            String sessionId = (record.sessionId != null && record.sessionId.length() != 0)
                    ? record.sessionId
                    : "s-unknown";
            EventQueue handler = reporter;
            Executor executor = currentExecutor;
            MultiTask task = new MultiTask(record, chain, sessionId, handler, (byte) 3);
            executor.execute(task);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static void setExecutor(Executor executor) {
        currentExecutor = executor == null ? defaultExecutor : executor;
    }

    private static void setReporter(EventQueue queue) {
        reporter = queue == null ? defaultReporter : queue;
    }

    private static void touch() {
    }
}
