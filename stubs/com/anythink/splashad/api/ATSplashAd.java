// Stand-in for the ad SDK's ATSplashAd: a network with no fill. loadAd() answers later on the main
// thread with onNoAdError; isAdReady() is false and show() does nothing. Only when a test has
// called ATTestNetwork.setFill(true) before loadAd() does the load answer onAdLoaded(false), after
// which the ad is ready and show() plays it on the main thread: onAdShow, then onAdDismiss.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdMultipleLoadedListener;
import com.anythink.core.api.ATAdSourceStatusListener;
import com.anythink.core.api.ATTestNetwork;
import com.anythink.core.api.AdError;

public class ATSplashAd {
    private ATSplashExListener listener;
    private ATAdInfo readyAd;

    /**
     * The fetch timeout is ignored, so this stub never calls onAdLoadTimeout, while the real
     * splash reports a timeout when a load runs past it.
     */
    public ATSplashAd(Context context, String placementId, ATSplashExListener listener, int fetchAdTimeout) {
        this.listener = listener;
    }

    public void entryAdScenario(String scenarioId) {
    }

    public void setAdMultipleLoadedListener(ATAdMultipleLoadedListener listener) {
    }

    public void setAdSourceStatusListener(ATAdSourceStatusListener listener) {
    }

    public void loadAd() {
        final boolean fill = ATTestNetwork.isFill();
        new Handler(Looper.getMainLooper()).post(() -> {
            ATSplashExListener l = listener;
            if (l == null) {
                return;
            }
            if (fill) {
                readyAd = new ATAdInfo("test_splash_source", 0, null);
                l.onAdLoaded(false);
            } else {
                l.onNoAdError(new AdError());
            }
        });
    }

    public boolean isAdReady() {
        return readyAd != null;
    }

    /**
     * The container is ignored and nothing is drawn into it, while the real splash renders its ad
     * inside the container.
     */
    public void show(Activity activity, ViewGroup container) {
        final ATAdInfo ad = readyAd;
        if (ad == null) {
            return;
        }
        readyAd = null;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (listener != null) {
                listener.onAdShow(ad);
            }
        });
        main.post(() -> {
            if (listener != null) {
                listener.onAdDismiss(ad, new ATSplashAdExtraInfo());
            }
        });
    }

    public void destroyAd() {
        listener = null;
        readyAd = null;
    }
}
