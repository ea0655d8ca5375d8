// Stand-in for the ad SDK's AdError: a network with no fill passes one to every failure callback.
// The app only passes it on, so it carries a code and a description for reading in a debugger.
package com.anythink.core.api;

public class AdError {
    private final String code;
    private final String desc;

    public AdError(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    @Override
    public String toString() {
        return "AdError(" + code + ", " + desc + ")";
    }
}
