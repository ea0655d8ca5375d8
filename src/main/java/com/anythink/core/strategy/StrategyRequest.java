/*
 * Runs one strategy request with a main and a backup address, with the base class driving the
 * attempts and calling back into these hooks. It supplies the timeouts from RequestParams, allows
 * at most one switch to the backup address, and reports each outcome to StatsReporter. Successful
 * data goes to StrategyLoader.handleResult. On timeout it reports stats and sends an error to the
 * callback.
 */
package com.anythink.core.strategy;

import android.text.TextUtils;

import com.anythink.core.api.ErrorCode;
import com.anythink.core.common.report.LoadResult;
import com.anythink.core.common.report.StrategyCallback;
import com.anythink.core.common.report.StrategyRequestBuilder;
import com.anythink.core.common.stats.StatsReporter;
import com.anythink.core.strategy.request.BaseStrategyRequest;

public final class StrategyRequest extends BaseStrategyRequest {
    final StrategyLoader loader;

    final String mainKey;
    final String backupKey;

    final StrategyLoader.RequestParams params;
    /**
     * Always false, set in the constructor; it is sent as the retry flag and in every stats
     * report.
     */
    final boolean fallback;
    final String placementKey;
    final StrategyCallback callback;

    public StrategyRequest(StrategyLoader loader, StrategyCallback listener, String mainKey, String backupKey,
                           StrategyLoader.RequestParams params, String placementKey, StrategyCallback callback) {
        super(listener);
        this.loader = loader;
        this.mainKey = mainKey;
        this.backupKey = backupKey;
        this.params = params;
        this.fallback = false;
        this.placementKey = placementKey;
        this.callback = callback;
    }

    @Override
    public final void onRequestResult(int networkType, LoadResult result) {
        // 区分main backup策略结果
        boolean isMain = (networkType == 0);
        // Type 0 means the main address; any other value, e.g. 1, uses backupKey and reports as 2.
        final String key = isMain ? mainKey : backupKey;
        new StrategyRequestBuilder(params.context, params.placement)
                .setStrategyAddress(key)
                .setRetry(fallback)
                .setFallback(params.isFallback)
                .requestWithResult(networkType, result);
        // Status 1 marks a request result, with both elapsed times recorded.
        StatsReporter.report(placementKey, isMain ? 1 : 2, key, 1, getMainElapsed(), getBackupElapsed(), fallback, params.placement.getPlacementId());
    }

    @Override
    public final void onRequestSuccess(int netType, Object data) {
        // No Runnable is passed, so only the save path of handleResult runs here.
        loader.handleResult(netType, data, params.placement);
    }

    @Override
    public final long getBackupTimeout() {
        return params.backupTimeout;
    }

    @Override
    public final void onTimeout() {
        // Timeout is reported with type 0, an empty key and status 4.
        StatsReporter.report(placementKey,
                0, "",
                4,
                getMainElapsed(), getBackupElapsed(), fallback, params.placement.getPlacementId());
        if (callback != null) {
            // With default settings the message ends in "(10000/10000)".
            String msg = "request timeout for main(backup) strategy (" + params.mainTimeout + "/" + params.backupTimeout + ")";
            callback.onLoadError(0,
                    msg, ErrorCode.getErrorCode("6001001", "", msg));
        }
    }

    @Override
    public final long getTimeout() {
        return params.mainTimeout;
    }

    @Override
    public final boolean shouldSwitchStrategy() {
        // The first call records backupKey and allows one switch; later calls refuse. A null
        // backupKey matches the initial null usedBackupKey, so no switch happens at all.
        if (TextUtils.equals(backupKey, params.usedBackupKey)) { // backup key has been used
            return false;
        }
        params.usedBackupKey = backupKey;
        return true;
    }

    @Override
    public final void reportResult(boolean success, int type) {
        final boolean isMain = (type == 0);
        final String key = isMain ? mainKey : backupKey;
        // Status is 2 on success and 3 on failure, with type 1 for main and 2 for backup.
        StatsReporter.report(placementKey,
                isMain
                        ? 1
                        : 2, key,
                !success
                        ? 3 : 2,
                getMainElapsed(), getBackupElapsed(), fallback, params.placement.getPlacementId());
    }

}
