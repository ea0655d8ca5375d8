// Stand-in for the ad SDK's ATRewardVideoAd: a network with no fill. load() answers later on the
// main thread with onRewardedVideoAdFailed; checkAdStatus() says loading until then, and not
// ready, no top ad; checkValidAdCaches() is empty; show() does nothing. Only when a test has called
// ATTestNetwork.setFill(true) before load() does the load answer onRewardedVideoAdLoaded, after
// which one ad is ready (its ATAdInfo carries the map given to setLocalExtra) and show() plays it
// on the main thread: onRewardedVideoAdPlayStart, onReward, onRewardedVideoAdPlayEnd,
// onRewardedVideoAdClosed.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdCreateConfig;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdMultipleLoadedListener;
import com.anythink.core.api.ATAdSourceStatusListener;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATShowConfig;
import com.anythink.core.api.ATTestNetwork;
import com.anythink.core.api.AdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ATRewardVideoAd {
    private ATRewardVideoExListener listener;
    private Map<String, Object> localExtra;
    private ATAdInfo readyAd;
    private boolean loading;

    /**
     * The context, placement id and config are ignored in this stub, while the real ad loads for
     * the placement given here.
     */
    public ATRewardVideoAd(Context context, String placementId, ATAdCreateConfig config) {
    }

    public void entryAdScenario(String scenarioId) {
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
    }

    public void setAdListener(ATRewardVideoExListener listener) {
        this.listener = listener;
    }

    public void setAdMultipleLoadedListener(ATAdMultipleLoadedListener listener) {
    }

    public void setAdSourceStatusListener(ATAdSourceStatusListener listener) {
    }

    public void load() {
        final boolean fill = ATTestNetwork.isFill();
        final Map<String, Object> extra = localExtra;
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            ATRewardVideoExListener l = listener;
            if (l == null) {
                return;
            }
            if (fill) {
                readyAd = new ATAdInfo("test_rewarded_source", 0, extra);
                l.onRewardedVideoAdLoaded();
            } else {
                l.onRewardedVideoAdFailed(new AdError());
            }
        });
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loading, readyAd != null, readyAd);
    }

    public List<ATAdInfo> checkValidAdCaches() {
        List<ATAdInfo> caches = new ArrayList<ATAdInfo>();
        if (readyAd != null) {
            caches.add(readyAd);
        }
        return caches;
    }

    /**
     * The activity and show config are ignored and nothing is drawn, while the real ad plays full
     * screen over the given activity.
     */
    public void show(Activity activity, ATShowConfig showConfig) {
        final ATAdInfo ad = readyAd;
        if (ad == null) {
            return;
        }
        readyAd = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onRewardedVideoAdPlayStart(ad);
            }
            if (listener != null) {
                listener.onReward(ad);
            }
            if (listener != null) {
                listener.onRewardedVideoAdPlayEnd(ad);
            }
            if (listener != null) {
                listener.onRewardedVideoAdClosed(ad);
            }
        });
    }

    public void destroyAd() {
        listener = null;
        readyAd = null;
    }
}
