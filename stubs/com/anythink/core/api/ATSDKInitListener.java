// Stand-in for the ad SDK's ATSDKInitListener: the stand-in ATSDK.init (a network with no fill)
// always calls onSuccess() before it returns.
package com.anythink.core.api;

public interface ATSDKInitListener {
    void onSuccess();

    void onFail(String errorMsg);
}
