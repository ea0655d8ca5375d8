// Stand-in for the ad SDK's ATRequestingInfo: a network with no fill has no sources loading or
// bidding, so both lists are empty. The stand-in never sends one by itself.
package com.anythink.core.api;

import java.util.ArrayList;
import java.util.List;

public class ATRequestingInfo {
    public List<ATAdInfo> getLoadingAdInfoList() {
        return new ArrayList<ATAdInfo>();
    }

    public List<ATAdInfo> getBiddingAttemptAdInfoList() {
        return new ArrayList<ATAdInfo>();
    }
}
