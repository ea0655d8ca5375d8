// Stand-in test switch for the ad SDK stand-in (com.anythink.*.api): not part of the real SDK.
// The stand-in is a network with no fill. Only a test's own call to setFill(true) makes the
// loads that start afterwards fill (success callbacks, a ready ad, a show that plays).
package com.anythink.core.api;

public final class ATTestNetwork {
    private static volatile boolean fill;

    private ATTestNetwork() {
    }

    /** For tests only: whether loads started from now on fill. Off by default. */
    public static void setFill(boolean on) {
        fill = on;
    }

    public static boolean isFill() {
        return fill;
    }
}
