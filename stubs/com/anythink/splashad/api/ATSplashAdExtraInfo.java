// Stand-in for the ad SDK's ATSplashAdExtraInfo, passed with onAdDismiss: a network with no fill
// (and the test fill) has no eye ad, so getAtSplashEyeAd() returns null.
package com.anythink.splashad.api;

public class ATSplashAdExtraInfo {
    public IATSplashEyeAd getAtSplashEyeAd() {
        return null;
    }
}
