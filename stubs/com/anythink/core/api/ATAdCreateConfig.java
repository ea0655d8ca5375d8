// Stand-in for the ad SDK's ATAdCreateConfig: a network with no fill; the multiton flag changes
// nothing in the stand-in.
package com.anythink.core.api;

public class ATAdCreateConfig {
    public static class Builder {
        public Builder setMultiton(boolean multiton) {
            return this;
        }

        public ATAdCreateConfig build() {
            return new ATAdCreateConfig();
        }
    }
}
