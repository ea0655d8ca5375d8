// Stand-in for the ad SDK's IATSplashEyeAd (the small "eye" ad left after a splash): a network
// with no fill never makes one; the stand-in splash's extra info carries none.
package com.anythink.splashad.api;

public interface IATSplashEyeAd {
    void destroy();
}
