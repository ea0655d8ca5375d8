/*
 * Loads one ad for a placement through a network-specific NetworkAdLoader, guards it with an
 * optional timeout, and reports success, failure or timeout to a LoadListener under a request id.
 * setParams must run before load, because load and buildRequest read the network id, ad type, load
 * info and timeout settings it copies. The network callback and the timeout task both enter
 * through the static notify methods. These reach synchronized handlers, so results are delivered
 * to the listener one at a time, and success and failure cancel the pending timeout first.
 */
package com.anythink.core.common.loader;

import com.anythink.core.api.ATAdRequest;
import com.anythink.core.api.AdError;
import com.anythink.core.common.NetworkAdLoader;
import com.anythink.core.common.base.ConfigManager;
import com.anythink.core.common.model.AdListener;
import com.anythink.core.common.model.AdSettings;
import com.anythink.core.common.schedule.TaskScheduler;
import com.anythink.core.common.util.task.ExecutorConfig;
import com.anythink.core.common.util.task.ExecutorTask;
import com.anythink.core.strategy.Placement;

public class AdLoader {


    private static final String TAG = "c";

    LoadInfo loadInfo;

    Boolean ready;

    ExecutorTask timeoutTask;

    String placementId;

    int adType;

    int networkId;

    boolean timeoutEnabled;

    long timeoutMillis;

    String requestId;

    LoadListener listener;

    private ATAdRequest adRequest;

    boolean loaded;

    public AdLoader(String placementId) {
        this.placementId = placementId;
        // Appends the identity hash code, so loaders for the same placement usually get different
        // ids; placement "p1" might become "p1_12345".
        this.requestId = placementId + "_" + hashCode();
    }

    private Boolean getReady() {
        return this.ready;
    }

    private void scheduleTimeout() {
        // -1 disables the timeout
        if (this.timeoutEnabled && this.timeoutMillis != -1L) {
            timeoutTask = new ExecutorTask(ExecutorConfig.AD_LOAD_TIMEOUT, new TimeoutTask(this));
            // Kept in timeoutTask so that cancelTimeout can withdraw it once the load succeeds or
            // fails.
            TaskScheduler.getInstance().schedule(timeoutTask, timeoutMillis);
        }
    }

    private void cancelTimeout() {
        // Stays null when the timeout is disabled, so cancelling is then a no-op.
        if (timeoutTask != null) {
            TaskScheduler.getInstance().cancel(timeoutTask);
        }
    }

    private NetworkAdLoader createNetworkLoader() {
        return NetworkAdLoader.obtain(ConfigManager.getInstance().getContext(), placementId, String.valueOf(networkId));
    }

    private synchronized void onLoadSuccess() {
        // Withdrawn before notifying so the timeout task is not left pending after a result has
        // been reported.
        cancelTimeout();
        if (listener != null) {
            listener.onLoadSuccess(requestId, loadInfo);
        }
    }

    private synchronized void onLoadTimeout() {
        if (listener != null) {
            listener.onLoadTimeout(requestId, loadInfo);
        }
    }

    public static void notifySuccess(AdLoader caller) {
        caller.onLoadSuccess();
    }

    public static void notifyFail(AdLoader caller, AdError error) {
        caller.onLoadFail(error);
    }

    public static void notifyTimeout(AdLoader caller) {
        caller.onLoadTimeout();
    }

    /**
     * Builds the request from common info, ad type and the ATAdRequest; extras come only from
     * loadInfo, so a missing loadInfo leaves extras null.
     */
    private AdListener buildRequest() {
        AdListener request = new AdListener();
        request.setCommonInfo(ConfigManager.getInstance().getCommonInfo());
        request.adType = adType;
        request.setAdRequest(adRequest);

        com.anythink.core.common.model.RequestExtras extras = null;
        if (loadInfo != null) {
            AdSettings settings = loadInfo.adSettings;
            AdListener algorithm = loadInfo.adListener;
            Placement placement = loadInfo.placement;
            RetryPolicy retry = loadInfo.retryPolicy;

            if (algorithm != null) {
                // Reuses the extras object held by loadInfo.adListener, so the setters below
                // change that shared object as well.
                extras = algorithm.extras;
                if (extras == null) {
                    extras = new com.anythink.core.common.model.RequestExtras();
                }
                extras.setSource(algorithm.source);
            } else {
                extras = new com.anythink.core.common.model.RequestExtras();
                // Only for ad type 17 is a settings flag recorded: 1 when adSettings exist, 2
                // otherwise.
                if (adType == 17) {
                    extras.setSettingsFlag(settings != null ? 1 : 2);
                }
            }

            extras.setRetryCount(loadInfo.retryCount);
            // Ad settings win over the placement for source, group and segment ids; with neither
            // present, these stay unset.
            if (settings != null) {
                extras.setSourceInfo(settings.getSourceId(), settings.getGroupId(), settings.getSegmentId());
            } else if (placement != null) {
                extras.setSourceInfo(placement.getSourceId(), placement.getGroupId(),
                        placement.getSegmentId());
            }
            if (retry != null) {
                extras.setRetryInterval(retry.getRetryInterval());
                extras.setStrategyId(retry.getStrategyId());
                extras.setRetryType(retry.getRetryType());
            }
        }
        request.extras = extras;
        return request;
    }

    public final int getAdType() {
        return this.adType;
    }

    public final String getPlacementId() {
        return this.placementId;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final boolean needsLoad() {
        return this.ready == null || !loaded;
    }

    public final void load() {
        NetworkAdLoader networkLoader = createNetworkLoader();
        // Scheduled before the network request starts so the timer covers the whole request.
        scheduleTimeout();
        networkLoader.load(ConfigManager.getInstance().getContext(), String.valueOf(networkId), placementId,
                buildRequest(), new com.anythink.core.common.base.AdLoadCallback() {
            @Override
            public void onAdLoaded() {
                notifySuccess(AdLoader.this);
            }

            @Override
            public void onAdLoadFail(AdError adError) {
                notifyFail(AdLoader.this, adError);
            }
        });
    }

    public final void setParams(LoadArgs args) {
        this.loadInfo = args.loadInfo;
        this.adType = args.adType;
        // Reads networkId from the new loadInfo, so args.loadInfo must not be null or this throws
        // NullPointerException.
        this.networkId = this.loadInfo.networkId;
        this.listener = args.listener;
        this.timeoutEnabled = args.timeoutEnabled;
        this.timeoutMillis = args.timeoutMillis;
        this.adRequest = args.adRequest;
    }

    private void setReady(Boolean hasAd) {
        this.ready = hasAd;
    }

    private synchronized void onLoadFail(AdError error) {
        cancelTimeout();
        if (this.listener != null) {
            listener.onLoadFail(requestId, loadInfo, error);
        }
    }

    /**
     * Runnable handed to the scheduler by scheduleTimeout; running it reports a timeout for the
     * held loader through notifyTimeout.
     */
    public static final class TimeoutTask implements Runnable {

        final AdLoader adLoader;

        public TimeoutTask(AdLoader adLoader) {
            this.adLoader = adLoader;
        }

        @Override
        public final void run() {
            adLoader.notifyTimeout(adLoader);
        }
    }
}
