// Stand-in for the ad SDK's ATSDK entry point: a network with no fill. init() reports success to
// its listener synchronously, before it returns; the other calls change nothing.
package com.anythink.core.api;

import android.content.Context;

public final class ATSDK {
    private ATSDK() {
    }

    public static void deniedUploadDeviceInfo(String... deviceInfoKeys) {
    }

    public static void setNetworkLogDebug(boolean debug) {
    }

    /** The real fourth parameter is the SDK's network config; the app passes null. */
    public static void init(Context context, String appId, String appKey, Object networkConfig,
                            ATSDKInitListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public static void start() {
    }
}
