/*
 * Builds a per-request view of a placement's waterfall settings: retry switches, request type and
 * count, base cache count and timeout are taken from the Placement once in the constructor.
 * Several getters then look up a degrade rule through StrategyManager on every call, so a rule
 * change applies to an existing instance. With no rule, load retry, bidding retry and request
 * count fall back to SettingResolver, while cache count and the resolve helpers return their input
 * unchanged. Retry wait time comes either from the placement or from the request's remaining time
 * budget, and the latter is computed once and cached.
 */
package com.anythink.core.common.model;

import android.os.SystemClock;

import com.anythink.core.basead.adx.api.ATAdxSetting;
import com.anythink.core.common.base.SettingResolver;
import com.anythink.core.common.degrade.Category;
import com.anythink.core.common.degrade.LevelConfig;
import com.anythink.core.common.degrade.Limits;
import com.anythink.core.common.degrade.PolicyManager;
import com.anythink.core.common.degrade.Rule;
import com.anythink.core.common.degrade.Snapshot;
import com.anythink.core.common.degrade.StrategyManager;
import com.anythink.core.strategy.Placement;

public final class WaterfallSetting {

    private final String tag = "by";
    private Placement placement;
    private AdListener request;
    /**
     * Fixed at construction: false in ADX network mode, when the placement's retry switch is not
     * 1, or for request type 8 or 16.
     */
    private boolean canLoadFailRetry;
    private long loadFailRetryDelayTime;
    private boolean canBiddingFailRetry;
    private int requestType;
    private int requestNum;
    /**
     * A negative value means the remaining-time delay has not been computed yet; 0 is a valid
     * cached result.
     */
    private long cachedDelayTime;

    private int baseCount;
    private long loadTimeout;
    private int retryLimit;
    private volatile Limits rule;

    public WaterfallSetting(AdListener request, Placement placement) {
        // A null request passes type 0, which selects the primary request type and count, and
        // later makes getRetryWaitTime use the placement value.
        this(request == null ? 0 : request.requestType, request, placement);
    }

    private WaterfallSetting(int requestType, Placement placement) {
        this(requestType, null, placement);
    }

    private WaterfallSetting(int requestType, AdListener request, Placement placement) {
        this.request = request;
        this.placement = placement;
        // Placement must be non-null, since it is dereferenced here with no check.
        this.canLoadFailRetry = !ATAdxSetting.getInstance().isAdxNetworkMode(placement.getId())
                && placement.getLoadFailRetrySwitch() == 1
                && requestType != 8
                && requestType != 16;
        this.loadFailRetryDelayTime = placement.getLoadFailRetryDelayTime();
        // Bidding retry ignores ADX mode and request type; it needs only the retry switch at 1 and
        // a bidding mode other than 1.
        this.canBiddingFailRetry = placement.getBiddingFailRetryMode() != 1 && placement.getLoadFailRetrySwitch() == 1;
        // Both this line and the next test the constructor argument, which shadows the field, so
        // the assignment here does not affect the next check; type 9 selects the alternate type
        // and count.
        this.requestType = requestType == 9 ? placement.getAlternateRequestType() : placement.getRequestType();
        this.requestNum = requestType == 9 ? placement.getAlternateRequestNum() : placement.getRequestNum();
        this.baseCount = placement.getBaseCount();
        this.loadTimeout = placement.getLoadTimeout();
        this.retryLimit = placement.getRetryLimit();
        this.cachedDelayTime = -1;

        // In water mode, query the first four level snapshots
        if (PolicyManager.getInstance().getState().getMode() == Category.WATER) {
            LevelConfig levels = StrategyManager.getInstance().getCurrentLevels();
            if (levels != null && levels.getMaxLevel() > 0) {
                // The returned snapshots are discarded; nothing in this constructor reads them.
                levels.getLevel(1);
                levels.getLevel(2);
                levels.getLevel(3);
                levels.getLevel(4);
            }
        }
    }

    public boolean canRetryLoad() {
        Limits rule = findRule();
        // With a rule, applyBlocked receives the precomputed switch; otherwise SettingResolver
        // decides using the placement.
        return rule != null ? rule.applyBlocked(canLoadFailRetry) : SettingResolver.resolveSwitch(placement, canLoadFailRetry);
    }

    public boolean canRetryBidding() {
        Limits rule = findRule();
        return rule != null ? rule.applyBlocked(canBiddingFailRetry) : SettingResolver.resolveSwitch(placement, canBiddingFailRetry);
    }

    public int getRequestNum() {
        Limits rule = findRule();
        return rule != null ? rule.capLimit(requestNum) : SettingResolver.resolveCount(placement, requestNum);
    }

    // Remaining time budget of the request minus a 100 ms margin, computed once and cached
    public long getRetryWaitTime() {
        if (request != null && request.useRemainingTime) {
            // Once a value is cached, later calls return it unchanged even as time passes.
            long localCached = cachedDelayTime;
            if (localCached >= 0) return localCached;
            // Example: a 5000 ms limit started 3000 ms ago gives 5000 - 3000 - 100 = 1900; after
            // 4950 ms it gives -50, which is stored as 0.
            long calculatedDelay = request.timeLimit - (SystemClock.elapsedRealtime() - request.startTime) - 100;
            cachedDelayTime = calculatedDelay;
            if (cachedDelayTime < 0) {
                cachedDelayTime = 0;
                return cachedDelayTime;
            }
            return cachedDelayTime;
        } else {
            // This branch reads the placement on every call and caches nothing.
            return placement.getRetryWaitTime();
        }
    }

    public int getPlacementLimit() {
        return placement.getPlacementLimit();
    }

    public long getRequestInterval() {
        return placement.getRequestInterval();
    }

    public long getBiddingTimeout() {
        return placement.getBiddingTimeout();
    }

    public long getWaterfallTimeout() {
        return placement.getWaterfallTimeout();
    }

    public long getNetworkLimit() {
        return placement.getNetworkLimit();
    }

    public boolean isAutoLoad() {
        // Only this accessor tolerates a null placement; the others dereference it directly.
        return placement != null && placement.getAutoLoadSwitch() == 1;
    }

    /**
     * Unlike getRequestNum there is no SettingResolver fallback, so without a rule baseCount is
     * returned as-is.
     */
    public int getCacheNumber() {
        Limits rule = findRule();
        int resolved = baseCount;
        if (rule != null) {
            resolved = rule.capValue(resolved);
        }
        return resolved;
    }

    @Override
    public String toString() {
        // cacheNum here is the raw placement value, and all fields shown are values from before
        // any rule is applied.
        return "WaterfallSetting{" +
                "canLoadFailRetry=" + canLoadFailRetry +
                ", loadFailRetryDelayTime=" + loadFailRetryDelayTime +
                ", cannBiddingFailRetry=" + canBiddingFailRetry +
                ", requestType=" + requestType +
                ", requestNum=" + requestNum +
                ", cacheNum:" + placement.getCacheNum() +
                '}';
    }

    private static void appendDiff(StringBuilder sb, String key, Object a, Object b) {
        // a must be non-null; equal pairs add nothing, others append "key a->b", e.g. "num 1->3",
        // comma-separated.
        if (a.equals(b)) return;
        if (sb.length() > 0) sb.append(", ");
        sb.append(key).append(' ').append(a).append("->").append(b);
    }

    public long getLoadFailRetryDelayTime() {
        return loadFailRetryDelayTime;
    }

    public int getRequestType() {
        return requestType;
    }

    /**
     * Raw placement value, distinct from getCacheNumber, which starts from baseCount and may be
     * capped by a rule.
     */
    public int getCacheNum() {
        return placement.getCacheNum();
    }

    public long getBidTimeout() {
        return placement.getBidTimeout();
    }

    private int resolveCacheNum(Limits rule) {
        int resolved = baseCount;
        return rule != null ? rule.capValue(resolved) : resolved;
    }

    private long getTimeoutValue() {
        return placement.getTimeoutValue();
    }

    private long getLoadTimeout() {
        return loadTimeout;
    }

    private void doNothing() {}

    private static long resolveLoadTimeout(Limits rule) {
        // Resolves from a zero base, so the result is 0 when no rule exists.
        return rule != null ? rule.resolveMinDuration(0L) : 0;
    }

    private static String describeRule(Limits rule) {
        // Only a non-null rule in REJECT mode yields "REJECT"; describeRuleOrNull below gives the
        // same mapping.
        if (rule == null || rule.getMode() != Rule.Mode.REJECT) {
            return "INHERIT";
        }
        return "REJECT";
    }

    private static String describeLevels() {
        LevelConfig levels = StrategyManager.getInstance().getCurrentLevels();
        // Otherwise the text is "lv=" followed by levels 1 to 4, each 0 when its snapshot is
        // missing.
        if (levels == null) return "";
        return "lv=" + getLevelValue(levels, 1) + "," +
                getLevelValue(levels, 2) + "," +
                getLevelValue(levels, 3) + "," +
                getLevelValue(levels, 4);
    }

    private Limits findRule() {
        // Looked up anew on each call; a null result means no override, and each caller supplies
        // its own fallback.
        return StrategyManager.getInstance().resolvePlacement(placement);
    }

    public Placement getPlacement() {
        return placement;
    }

    public final boolean resolveBool(boolean original) {
        Limits rule = findRule();
        // With no rule the input is returned unchanged; the int and long variants below follow the
        // same pattern.
        return rule != null ? rule.applyDisabled(original) : original;
    }

    public final int resolveInt(int original) {
        Limits rule = findRule();
        return rule != null ? rule.raiseToMin(original) : original;
    }

    public final long resolveLong(long original) {
        Limits rule = findRule();
        return rule != null ? rule.resolveMinDuration(original) : original;
    }

    private static int getLevelValue(LevelConfig levels, int domain) {
        Snapshot snapshot = levels.getLevel(domain);
        return snapshot != null ? snapshot.getLevel() : 0;
    }

    private static String describeRuleOrNull(Limits rule) {
        return rule == null
                ? "INHERIT"
                : (rule.getMode() == Rule.Mode.REJECT ? "REJECT" : "INHERIT");
    }

    private int resolveRequestNum(Limits rule) {
        int resolved = requestNum;
        return rule != null ? rule.capLimit(resolved) : resolved;
    }

    private static int resolveRequestType(Limits rule) {
        // Ignores the instance's request type and resolves from 0 instead.
        return rule != null ? rule.raiseToMin(0) : 0;
    }

    private static boolean resolveAutoLoad(Limits rule) {
        // Yields false when there is no rule.
        return rule != null && rule.applyDisabled(false);
    }

    private boolean resolveCanRetryLoad(Limits rule) {
        boolean resolved = canLoadFailRetry;
        return rule != null ? rule.applyBlocked(resolved) : resolved;
    }

    private long getRetryLimit() {
        return retryLimit;
    }

    private static String onOff(boolean value) {
        return value ? "on" : "off";
    }
}
