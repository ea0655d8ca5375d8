/*
 * Immutable value holding nine rule settings, built only through create or defaults; create stores
 * every argument as given, with no range checks and no null replacement for mode, unlike Limits.
 */
package com.anythink.core.common.degrade;

public final class Rule {

    private final int priority;
    private final long duration;
    private final int minLevel;
    private final int maxLevel;
    private final long interval;
    private final int weight;
    private final int minCount;
    private final int maxCount;
    private final Mode mode;

    private Rule(int priority, long duration, int minLevel, int maxLevel,
                 long interval, int weight, int minCount, int maxCount, Mode mode) {
        this.priority = priority;
        this.duration = duration;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.interval = interval;
        this.weight = weight;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.mode = mode;
    }

    public static Rule create(int priority, long duration, int minLevel, int maxLevel,
                               long interval, int weight, int minCount, int maxCount, Mode mode) {
        return new Rule(priority, duration, minLevel, maxLevel,
                interval, weight, minCount, maxCount, mode);
    }

    public final int getPriority() {
        return priority;
    }

    public final long getDuration() {
        return duration;
    }

    public final int getMinLevel() {
        return minLevel;
    }

    public final int getMaxLevel() {
        return maxLevel;
    }

    public final long getInterval() {
        return interval;
    }

    public final int getWeight() {
        return weight;
    }

    public final int getMinCount() {
        return minCount;
    }

    public final int getMaxCount() {
        return maxCount;
    }

    public final Mode getMode() {
        return mode;
    }

    public static Rule defaults() {
        // Defaults: priority 0, duration 0, minLevel 0, maxLevel -1, interval -1, weight -1,
        // minCount 0, maxCount 0, mode INHERIT.
        return new Rule(0, 0, 0, -1, -1, -1, 0, 0, Mode.INHERIT);
    }

    /**
     * Limits also uses this enum and turns a null mode into INHERIT.
     */
    public enum Mode {INHERIT, REJECT}
}
