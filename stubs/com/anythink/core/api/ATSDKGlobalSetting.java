// Stand-in for the ad SDK's ATSDKGlobalSetting: a network with no fill shows no ads, so the shake
// control setting changes nothing.
package com.anythink.core.api;

import java.util.List;

public final class ATSDKGlobalSetting {
    private ATSDKGlobalSetting() {
    }

    public enum SHAKE_TYPE {
        FORBID_ALL
    }

    public static void setShakeControl(SHAKE_TYPE shakeType, List<?> networkFirmIds) {
    }
}
