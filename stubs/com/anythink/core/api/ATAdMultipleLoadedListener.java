// Stand-in for the ad SDK's ATAdMultipleLoadedListener: a network with no fill never calls it
// (the stand-in ads only keep the listener that is set).
package com.anythink.core.api;

public interface ATAdMultipleLoadedListener {
    void onAdMultipleLoaded(ATRequestingInfo requestingInfo);
}
