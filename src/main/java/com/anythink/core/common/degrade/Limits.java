/*
 * Immutable set of override values that callers fold into their own computed results through the
 * apply, cap, raise and resolve methods. Each method returns the caller's value unchanged while
 * its field holds the off value, which for every field is what defaults() builds.
 */
package com.anythink.core.common.degrade;

public final class Limits {

    private final int limit;
    private final long timeout;     // -1 = 禁用计时器, <= 0 = 使用基线, >0 = 与基线取较大值
    private final boolean disabled;
    private final int minValue;
    private final long minDuration;
    private final int maxValue;
    private final boolean forced;
    private final boolean blocked;
    private final Rule.Mode mode;

    public Limits(int limit, long timeout, boolean disabled,
           int minValue, long minDuration, int maxValue,
           boolean forced, boolean blocked, Rule.Mode mode) {
        this.limit = limit;
        this.timeout = timeout;
        this.disabled = disabled;
        this.minValue = minValue;
        this.minDuration = minDuration;
        this.maxValue = maxValue;
        this.forced = forced;
        this.blocked = blocked;
        // A null mode is stored as INHERIT, so getMode never returns null.
        this.mode = mode == null ? Rule.Mode.INHERIT : mode;
    }

    public final int getLimit() {
        return limit;
    }

    public final long resolveTimeout(long base) {
        // timeout == -1：禁用计时器
        // timeout <= 0：fallthrough，使用基线
        if (timeout == -1) return -1;
        if (timeout <= 0) return base;
        // Example: timeout 5000 with base 3000 gives 5000, with base 0 gives 5000, and timeout
        // 2000 with base 3000 gives 3000.
        return base > 0 ? Math.max(base, timeout) : timeout;
    }

    public final long getTimeout() {
        return timeout;
    }

    public final boolean isDisabled() {
        return disabled;
    }

    public final boolean applyDisabled(boolean active) {
        // A set disabled flag forces false; otherwise the caller's flag passes through.
        if (disabled) return false;
        return active;
    }

    public final int capLimit(int resolved) {
        // Caps only when both are positive: limit 5 and resolved 8 give 5, while resolved 0 or -1
        // is returned as is.
        if (limit > 0 && resolved > 0) {
            return Math.min(resolved, limit);
        }
        return resolved;
    }

    public final int raiseToMin(int preCount) {
        // A negative minValue turns the floor off; minValue 2 raises preCount 1 to 2.
        if (minValue < 0) return preCount;
        return Math.max(preCount, minValue);
    }

    public final int getMinValue() {
        return minValue;
    }

    public final int capValue(int scheduled) {
        if (maxValue <= 0) return scheduled;
        // A scheduled -1 is replaced by maxValue; with maxValue 10, 15 becomes 10, 4 stays 4 and 0
        // stays 0.
        if (scheduled == -1) return maxValue;
        return scheduled > 0 ? Math.min(scheduled, maxValue) : scheduled;
    }

    public final int capValueOrNone(int scheduled) {
        // Every non-positive result becomes -1. With maxValue unset, a positive input passes
        // through, as in capValue.
        if (maxValue <= 0) return scheduled > 0 ? scheduled : -1;
        int v = capValue(scheduled);
        return v > 0 ? v : -1;
    }

    public final int getMaxValue() {
        return maxValue;
    }

    public final long resolveMinDuration(long intervalMs) {
        // A negative minDuration returns intervalMs; otherwise a negative intervalMs returns
        // minDuration, and both set give the larger, e.g. 500 and 1000 give 1000.
        if (minDuration < 0) return intervalMs;
        if (intervalMs < 0) return minDuration;
        return Math.max(intervalMs, minDuration);
    }

    public final long getMinDuration() {
        return minDuration;
    }

    public final boolean applyForced(boolean shouldRequest) {
        // forced can only turn a false request into true, never the reverse.
        return shouldRequest || forced;
    }

    public final boolean isForced() {
        return forced;
    }

    public final boolean applyBlocked(boolean adjustedShouldReq) {
        // blocked wins over any input, including a true that applyForced produced.
        if (blocked) return false;
        return adjustedShouldReq;
    }

    public final boolean isBlocked() {
        return blocked;
    }

    public final Rule.Mode getMode() {
        return mode;
    }

    public static Limits defaults() {
        return new Limits(
                0, 0, false, -1, -1, -1, false, false, Rule.Mode.INHERIT);
    }
}
