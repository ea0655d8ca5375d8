// Stand-in for the ad SDK's ATAdCreateConfig: a network with no fill; the multiton flag is kept
// but changes nothing in the stand-in.
package com.anythink.core.api;

public class ATAdCreateConfig {
    private final boolean multiton;

    private ATAdCreateConfig(boolean multiton) {
        this.multiton = multiton;
    }

    public static class Builder {
        private boolean multiton;

        public Builder setMultiton(boolean multiton) {
            this.multiton = multiton;
            return this;
        }

        public ATAdCreateConfig build() {
            return new ATAdCreateConfig(multiton);
        }
    }
}
