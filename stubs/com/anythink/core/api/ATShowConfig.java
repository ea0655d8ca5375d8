// Stand-in for the ad SDK's ATShowConfig: a network with no fill has nothing to show; with the
// test fill switch on, the stand-in plays its one loaded ad whatever ad info is chosen here.
package com.anythink.core.api;

public class ATShowConfig {
    public static class Builder {
        public Builder adInfo(ATAdInfo adInfo) {
            return this;
        }

        public ATShowConfig build() {
            return new ATShowConfig();
        }
    }
}
