/*
 * Loads a placement's ad strategy over the network and stores the result. loadStrategy wraps the
 * caller's Runnable in a StrategyCallback and calls loadWithCallback, which initialises config and
 * calls requestStrategy. requestStrategy either sends one request to a custom address or builds
 * RequestParams with main and backup addresses and starts a StrategyRequest. Successful JSON
 * reaches handleResult, which stamps it, updates the matching StrategyConfig, builds a Placement
 * and saves it through the manager. The Runnable is run through runSafely on every exit path of
 * loadStrategy, including thrown exceptions.
 */
package com.anythink.core.strategy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.anythink.core.api.AdError;
import com.anythink.core.common.NetworkInfo;
import com.anythink.core.common.config.ConfigManager;
import com.anythink.core.common.model.PlacementModel;
import com.anythink.core.common.report.LoadListener;
import com.anythink.core.common.report.StrategyCallback;
import com.anythink.core.common.report.StrategyRequestBuilder;
import com.anythink.core.common.report.task.LoadState;
import com.anythink.core.common.report.task.StrategyLoadTask;
import com.anythink.core.common.thread.scheduler.ConfigReporter;
import com.anythink.core.common.thread.scheduler.ExecutorConfig;
import com.anythink.core.common.thread.scheduler.ExecutorTask;

import org.json.JSONObject;

import unnamed.CommonUtils;

public class StrategyLoader {
    private static final String LOG_TAG = "n";

    /**
     * Stays null when the no-argument constructor is used; handleResult then skips both the config
     * update and the placement save.
     */
    private StrategyManager manager;

    /**
     * Mutable holder filled by requestStrategy and shared with StrategyRequest, which writes
     * usedBackupKey when it switches to the backup address.
     */
    public static final class RequestParams {
        Context context;
        PlacementModel placement;
        String mainKey;
        String defaultKey;
        String scene;
        String overrideKey;
        long mainTimeout;
        long backupTimeout;
        /**
         * Starts null and is set by StrategyRequest.shouldSwitchStrategy on the first switch, so a
         * later switch is refused.
         */
        String usedBackupKey;
        boolean isFallback;

        private RequestParams() {
        }

        private String getIdentity() {
            return mainKey;
        }

        /**
         * requestStrategy never sets overrideKey, so the backup key it gets here is defaultKey,
         * the non-main address from NetworkInfo.
         */
        public final String getStrategyKey() {
            if (!TextUtils.isEmpty(overrideKey)) {
                return overrideKey;
            }
            return defaultKey;
        }
    }

    public StrategyLoader(StrategyManager manager) {
        this.manager = manager;
    }

    public StrategyLoader() {
    }

    // 加载 placement 的广告策略
    public final void loadStrategy(final Context context, final PlacementModel placement, final Runnable callback) {
        // A null placement still runs the callback, so a caller waiting on it is released.
        if (placement == null) {
            runSafely(callback);
            return;
        }
        try {
            loadWithCallback(context, placement, new StrategyCallback() {
                @Override
                public void onLoadStart(int networkType) {
                }

                @Override
                public void onLoadFinish(int domainType, Object object) {
                    // handleResult runs the callback in its finally block, so success also ends in
                    // exactly one callback call from this path.
                    handleResult(domainType, object, placement, callback);
                }

                @Override
                public void onLoadError(int domainType, String errDetail, AdError adError) {
                    runSafely(callback);
                }

                @Override
                public void onLoadCanceled(int domainType) {
                    runSafely(callback);
                }
            });
        } catch (RuntimeException e) {
            runSafely(callback);
            throw e;
        } catch (Error e) {
            runSafely(callback);
            throw e;
        }
    }

    private void loadStrategy(final Context context, final PlacementModel placement) {
        loadStrategy(context, placement, null);
    }

    /**
     * Used by StrategyRequest.onRequestSuccess, which has no Runnable to pass.
     */
    void handleResult(int domainType, Object object, PlacementModel placement) {
        handleResult(domainType, object, placement, null);
    }

    private void handleResult(int domainType, Object object, PlacementModel placement, Runnable callback) {
        // Non-JSON data or a null placement skips parsing but still runs the callback.
        if (!(object instanceof JSONObject) || placement == null) {
            runSafely(callback);
            return;
        }
        try {
            JSONObject jsonObject = (JSONObject) object;
            try {
                // These fields are written into the JSON before config.update and
                // Placement.fromJson read it; any domainType other than 1, such as 2, is stored as
                // 0.
                jsonObject.put("updateTime", System.currentTimeMillis());
                jsonObject.put("strategy_domain_type_key", domainType == 1 ? 1 : 0);

                // Missing pl_wf_st_type defaults to 0, which selects the StrategyConfig variant
                // for this placement.
                int dynamicStrategyMode = jsonObject.optInt("pl_wf_st_type", 0);
                if (manager != null) {
                    StrategyConfig config = manager.getStrategyConfig(
                            placement.getPlacementId(), dynamicStrategyMode);
                    if (config != null) {
                        config.update(jsonObject, placement.getPlacementId());
                    }
                }
            } catch (Throwable e) {
                // Failures in the config step are logged and swallowed so the Placement below is
                // still built from the same JSON.
                Log.e(LOG_TAG, "parse place strategy error:" + e.getMessage());
            }

            Placement waterfall = Placement.fromJson(placement.getPlacementId(), jsonObject);
            if (manager != null && waterfall != null) {
                // The full JSON is stored only when the raw data flag is 1; any other value saves
                // null in its place.
                manager.savePlacement(placement.getPlacementId(), waterfall,
                        waterfall.getRawDataFlag() != 1
                                ? null
                                : jsonObject,
                        waterfall.getExtraInfo()
                );
            }
        } finally {
            // Runs even if Placement.fromJson or savePlacement throws; that exception still
            // propagates afterwards.
            runSafely(callback);
        }
    }

    /**
     * Throwables from the callback are swallowed so they cannot replace an exception being
     * rethrown in loadStrategy.
     */
    private static void runSafely(final Runnable runnable) {
        if (runnable != null) {
            try {
                runnable.run();
            } catch (Throwable e) {
            }
        }
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    public final void loadWithCallback(Context context, final PlacementModel placement, final StrategyCallback callback) {
        if (placement == null) {
            return;
        }

        // Config must be initialised before requestStrategy reads settings; the first attempt is
        // never a fallback.
        ConfigManager.getInstance().ensureInitialized();

        requestStrategy(context, placement, callback, false);
    }

    // Loads the strategy from the override source; on failure or timeout falls back to the regular request
    private void loadWithOverride(final Context context, final PlacementModel placement, final StrategyCallback callback) {
        final StrategyRequestBuilder builder = new StrategyRequestBuilder(context, placement);
        final String overrideKey = builder.getOverrideKey();
        // Without an override key the regular request is made directly, not marked as fallback.
        if (TextUtils.isEmpty(overrideKey)) {
            requestStrategy(context, placement, callback, false);
            return;
        }

        // Finish, error and the scheduled timeout each act only when state.tryComplete() returns
        // true, which arbitrates between the three paths.
        final LoadState state = new LoadState();
        AdBean appSettings = ConfigParser.getAppSettings();
        // The timeout bounds both the load task and the scheduled fallback task below.
        long timeout = appSettings != null ? appSettings.getOverrideTimeout() : AdBean.getDefaultTimeout(0L);
        StrategyLoadTask loadTask = new StrategyLoadTask(
                overrideKey);
        loadTask.start(new LoadListener() {
            @Override
            public void onLoadFinish(int domainType, Object object) {
                // A JSON response is processed and forwarded; any other object counts as failure
                // and triggers the regular request with isFallback true.
                if (object instanceof JSONObject) {
                    if (state.tryComplete()) {
                        builder.processResponse((JSONObject) object);
                        callback.onLoadFinish(domainType, object);
                    }
                } else {
                    if (state.tryComplete()) {
                        requestStrategy(context, placement, callback, true);
                    }
                }
            }

            @Override
            public void onLoadError(int networkType, String errDetail, AdError adError) {
                if (state.tryComplete()) {
                    requestStrategy(context, placement, callback, true);
                }
            }
        }, timeout);
        // If scheduling throws, it is ignored and only the listener paths can complete the state.
        try {
            state.setTimeoutTask(
                    ConfigReporter.getInstance().schedule(
                            new ExecutorTask(ExecutorConfig.DEFAULT, new Runnable() {
                                @Override
                                public final void run() {
                                    if (state.tryComplete()) {
                                        requestStrategy(context, placement, callback, true);
                                    }
                                }
                            })
                            , timeout));
        } catch (Throwable th) {
        }
    }

    private void requestStrategy(Context context, final PlacementModel placement,
                                 StrategyCallback callback, boolean isFallback) {
        // A non-empty custom address bypasses main/backup handling: one request with type 0 goes
        // straight to that address.
        AdBean settings = CommonUtils.resolveBannerSetting(CommonUtils.getCurrentSettings());
        if (settings != null && !TextUtils.isEmpty(settings.getCustomStrategyAddress())) {
            new StrategyRequestBuilder(context, placement)
                    .setStrategyAddress(settings.getCustomStrategyAddress())
                    .setFallback(isFallback)
                    .requestWithCallback(0, callback);
            return;
        }
        NetworkInfo.getInstance();
        String mainKey = NetworkInfo.getStrategyAddress(true);
        NetworkInfo.getInstance();
        String defaultKey = NetworkInfo.getStrategyAddress(false);
        // Both timeouts default to 10000 ms when no settings are available.
        long mainTimeout = 10000L;
        long backupTimeout = 10000L;
        if (settings != null) {
            mainTimeout = settings.getMainTimeout();
            backupTimeout = settings.getBackupTimeout();
        }
        RequestParams params = new RequestParams();
        params.context = context;
        params.placement = placement;
        params.mainKey = mainKey;
        params.defaultKey = defaultKey;
        params.mainTimeout = mainTimeout;
        params.backupTimeout = backupTimeout;
        params.isFallback = isFallback;
        startRequest(params, callback);
    }

    /**
     * The callback is passed twice: as the base request listener and as the target of the timeout
     * error; mainKey is the main address and getStrategyKey the backup.
     */
    private void startRequest(RequestParams params, StrategyCallback callback) {
        String placementKey = params.placement.getPlacementKey();
        StrategyRequest request = new StrategyRequest(this, callback, params.mainKey, params.getStrategyKey(),
                params, placementKey, callback);
        request.start();
    }
}
