// Stand-in for the ad SDK's ATAdInfo: a network with no fill never hands one out; with the test
// fill switch (ATTestNetwork) on, the stand-in ads describe their one test ad with it.
package com.anythink.core.api;

import java.util.Map;

public class ATAdInfo {
    private final String adsourceId;
    private final int adsourceIndex;
    private final Map<String, Object> localExtra;

    public ATAdInfo(String adsourceId, int adsourceIndex, Map<String, Object> localExtra) {
        this.adsourceId = adsourceId;
        this.adsourceIndex = adsourceIndex;
        this.localExtra = localExtra;
    }

    public String getAdsourceId() {
        return adsourceId;
    }

    public int getAdsourceIndex() {
        return adsourceIndex;
    }

    /** The map that the app set on the ad through setLocalExtra before the load. */
    public Map<String, Object> getLocalExtra() {
        return localExtra;
    }
}
