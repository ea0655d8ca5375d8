// Stand-in for the ad SDK's ATBannerView: a network with no fill. It is an empty FrameLayout;
// loadAd() answers later on the main thread with onBannerFailed. Only when a test has called
// ATTestNetwork.setFill(true) before loadAd() does the load answer onBannerLoaded (the view stays
// empty: no real ad is drawn).
package com.anythink.banner.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdCreateConfig;
import com.anythink.core.api.ATTestNetwork;
import com.anythink.core.api.AdError;

import java.util.Map;

public class ATBannerView extends FrameLayout {
    private ATBannerExListener listener;

    public ATBannerView(Context context) {
        super(context);
    }

    /**
     * The placement id and config are ignored in this stub, while the real view loads ads for the
     * placement set here.
     */
    public void setPlacementId(String placementId, ATAdCreateConfig config) {
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
    }

    public void setBannerAdListener(ATBannerExListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final boolean fill = ATTestNetwork.isFill();
        new Handler(Looper.getMainLooper()).post(() -> {
            ATBannerExListener l = listener;
            if (l == null) {
                return;
            }
            if (fill) {
                l.onBannerLoaded();
            } else {
                l.onBannerFailed(new AdError());
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
