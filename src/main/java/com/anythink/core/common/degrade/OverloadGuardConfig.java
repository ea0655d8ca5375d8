/*
 * Reads overload-guard settings from JSON and builds an immutable policy for each domain (1–4).
 * parse counts domain ids, drops any that repeat, and passes each remaining entry to parseDomain.
 * parseDomain validates thresholds for the metrics allowed for that domain. For each metric, it
 * maps the watch, protect and critical levels to 1, 2 and 3. Transition timing starts from
 * built-in defaults and is then overlaid by the shared "transition_defaults" and then by the
 * domain's own "transition". Per-level actions come from "app_actions". All the result types
 * compare by value.
 */
package com.anythink.core.common.degrade;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.anythink.core.common.util.ConfigUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class OverloadGuardConfig {

    /**
     * Is false only when "domains" exists but is not an array. empty() and every other path
     * through parse set it to true.
     */
    private final boolean enabled;

    /**
     * Holds 1 for on and 2 for off, as produced by parseSwitch.
     */
    private final int switchState;

    private final Map<Integer, GuardLevelPolicy> domainPolicies;

    private static final int[] LEVELS = {1, 2, 3};

    /**
     * Indexed by level - 1: watch needs 3 samples to enter, protect needs 2, and critical needs 1.
     */
    private static final int[] DEFAULT_ENTER_SAMPLES = {3, 2, 1};

    /**
     * Indexed by level - 1, in milliseconds; the deepest level waits longest before exiting.
     */
    private static final long[] DEFAULT_EXIT_STABLE_MS = {15000, 30000, 60000};

    private static final long DEFAULT_MAX_SAMPLE_INTERVAL_MS = 40000;

    /**
     * A configured max_sample_interval_ms below this floor is rejected and replaced by the
     * default.
     */
    private static final long MIN_MAX_SAMPLE_INTERVAL_MS = 40000;

    /**
     * An accepted exit time is raised to at least this value, so 5000 becomes 10000.
     */
    private static final long MIN_EXIT_STABLE_MS = 10000;

    // Metric keys per domain, indexed by domain - 1
    private static final String[][] DOMAIN_METRICS = {new String[]{"oldest_wait_ms", "reject_rate"}, new String[]{"process_cpu_usage"}, new String[]{"system_memory_headroom", "low_memory"}, new String[]{"main_thread_lag", "main_thread_timeout"}};

    /**
     * One enter/exit pair for a single metric and level. For most metrics enter is above exit. For
     * headroom, exit is above enter.
     */
    public static final class ThresholdRange {

        private final double enter;

        private final double exit;

        /**
         * Static accessors that parseThresholds uses while checking the order of levels.
         */
        public static double enterOf(ThresholdRange range) {
            return range.enter;
        }

        public static double exitOf(ThresholdRange range) {
            return range.exit;
        }

        public final double getEnter() {
            return this.enter;
        }

        public final double getExit() {
            return this.exit;
        }

        public final int hashCode() {
            // Adding 0.0 turns -0.0 into 0.0, so two ranges that equals treats as equal (since
            // -0.0 == 0.0) also hash the same.
            return Objects.hash(Double.valueOf(this.enter + 0.0d), Double.valueOf(this.exit + 0.0d));
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ThresholdRange)) {
                return false;
            }
            ThresholdRange other = (ThresholdRange) obj;
            return this.enter == other.enter && this.exit == other.exit;
        }

        private ThresholdRange(double enter, double exit) {
            this.enter = enter;
            this.exit = exit;
        }

        public ThresholdRange(double enter, double exit, byte ignored) {
            this(enter, exit);
        }
    }

    /**
     * Holds per-level sample counts and exit times, indexed by level - 1. The constructor clones
     * both arrays, so parseTiming's working arrays do not share state with the stored ones.
     */
    public static final class TransitionTiming {

        private final int[] enterSamples;

        private final long[] exitStableMs;

        private final long maxSampleIntervalMs;

        public final int getSampleCount(int level) {
            // A level outside 1..3 gives 0 rather than throwing an index error.
            if (level <= 0 || level > 3) {
                return 0;
            }
            return this.enterSamples[level - 1];
        }

        public final long getExitStableMs(int level) {
            if (level <= 0 || level > 3) {
                return 0L;
            }
            return this.exitStableMs[level - 1];
        }

        public final long getMaxSampleIntervalMs() {
            return this.maxSampleIntervalMs;
        }

        public final int hashCode() {
            // Hashes the array contents, to match the content comparison in equals.
            return Objects.hash(Arrays.hashCode(this.enterSamples), Arrays.hashCode(this.exitStableMs), this.maxSampleIntervalMs);
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TransitionTiming)) {
                return false;
            }
            TransitionTiming other = (TransitionTiming) obj;
            return Arrays.equals(this.enterSamples, other.enterSamples) && Arrays.equals(this.exitStableMs, other.exitStableMs) && this.maxSampleIntervalMs == other.maxSampleIntervalMs;
        }

        private TransitionTiming(int[] enterSamples, long[] exitStableMs, long maxSampleIntervalMs) {
            this.enterSamples = enterSamples.clone();
            this.exitStableMs = exitStableMs.clone();
            this.maxSampleIntervalMs = maxSampleIntervalMs;
        }

        public TransitionTiming(int[] enterSamples, long[] exitStableMs, long maxSampleIntervalMs, byte ignored) {
            this(enterSamples, exitStableMs, maxSampleIntervalMs);
        }
    }

    /**
     * thresholds maps metric name to level to range. actions maps level to ActionPolicy and may
     * skip levels.
     */
    public static final class GuardLevelPolicy {

        private final boolean enabled;

        private final Map<String, Map<Integer, ThresholdRange>> thresholds;

        private final TransitionTiming timing;

        private final Map<Integer, ActionPolicy> actions;

        public final boolean isEnabled() {
            return this.enabled;
        }

        public final Map<String, Map<Integer, ThresholdRange>> getThresholds() {
            return this.thresholds;
        }

        public final TransitionTiming getTiming() {
            return this.timing;
        }

        /**
         * Returns the action of the given level, falling back to the nearest lower level that has one.
         */
        public final ActionPolicy getAction(int level) {
            if (level <= 0 || level > 3) {
                return ActionPolicy.defaultPolicy();
            }
            // Walks down from the requested level. If only level 1 has an action, getAction(3)
            // returns it. If no level at or below has one, the default policy is returned.
            for (int current = level; current > 0; current--) {
                ActionPolicy actionPolicy = this.actions.get(Integer.valueOf(current));
                if (actionPolicy != null) {
                    return actionPolicy;
                }
            }
            return ActionPolicy.defaultPolicy();
        }

        public final int hashCode() {
            return Objects.hash(Boolean.valueOf(this.enabled), this.thresholds, this.timing, this.actions);
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof GuardLevelPolicy)) {
                return false;
            }
            GuardLevelPolicy other = (GuardLevelPolicy) obj;
            return this.enabled == other.enabled && this.thresholds.equals(other.thresholds) && this.timing.equals(other.timing) && this.actions.equals(other.actions);
        }

        private GuardLevelPolicy(boolean enabled, Map<String, Map<Integer, ThresholdRange>> map, TransitionTiming timing, Map<Integer, ActionPolicy> actionMap) {
            this.enabled = enabled;
            // Copies each per-metric map and wraps both layers as unmodifiable, so getThresholds
            // returns a view that cannot be changed.
            LinkedHashMap copy = new LinkedHashMap();
            for (Map.Entry<String, Map<Integer, ThresholdRange>> entry : map.entrySet()) {
                copy.put(entry.getKey(), Collections.unmodifiableMap(new LinkedHashMap(entry.getValue())));
            }
            this.thresholds = Collections.unmodifiableMap(copy);
            this.timing = timing;
            this.actions = Collections.unmodifiableMap(new LinkedHashMap(actionMap));
        }

        public GuardLevelPolicy(boolean enabled, Map map, TransitionTiming timing, Map actionMap, byte ignored) {
            this(enabled, map, timing, actionMap);
        }
    }

    /**
     * Anything that is not a whole number becomes -1. The range checks in applyTransition reject
     * -1, because they require at least 0 or at least 40000.
     */
    private static long toLong(Object value) {
        if (isWholeNumber(value)) {
            return ((Number) value).longValue();
        }
        return -1L;
    }

    /**
     * Accepts finite, whole Number instances from Integer.MIN_VALUE up to Long.MAX_VALUE; strings
     * and booleans give false.
     */
    private static boolean isWholeNumber(Object value) {
        Number number;
        if (value instanceof Number) {
            number = (Number) value;
        } else {
            number = null;
        }
        if (number == null) {
            return false;
        }
        double doubleValue = number.doubleValue();
        return !Double.isNaN(doubleValue) && !Double.isInfinite(doubleValue) && doubleValue == Math.rint(doubleValue) && doubleValue >= Integer.MIN_VALUE && doubleValue <= Long.MAX_VALUE;
    }

    /**
     * Keeps fractional values, since thresholds such as 72.5 percent are allowed. Only
     * non-numbers, NaN and infinities give null.
     */
    private static Double toDouble(Object value) {
        Number number;
        if (value instanceof Number) {
            number = (Number) value;
        } else {
            number = null;
        }
        if (number == null) {
            return null;
        }
        double doubleValue = number.doubleValue();
        if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue)) {
            return null;
        }
        return Double.valueOf(doubleValue);
    }

    private static boolean isPercentMetric(String metric) {
        return "process_cpu_usage".equals(metric) || "reject_rate".equals(metric) || "system_memory_headroom".equals(metric);
    }

    private static boolean isBinaryMetric(String metric) {
        return "low_memory".equals(metric) || "main_thread_timeout".equals(metric);
    }

    private static boolean isHeadroomMetric(String metric) {
        return "system_memory_headroom".equals(metric);
    }

    /**
     * Gives -1 for values that are not whole or do not fit an int, so a domain id like 2.5 or "2"
     * fails the 1..4 check.
     */
    private static int toIntOrDefault(Object value) {
        if (!isWholeNumber(value)) {
            return -1;
        }
        long longValue = ((Number) value).longValue();
        if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
            return (int) longValue;
        }
        return -1;
    }

    /**
     * Only share_pl_sw equal to 2 (2.0 also counts) adds the share policy for that level. Any
     * other value leaves the level out, and getAction then falls back to a lower level.
     */
    private static Map<Integer, ActionPolicy> parseActions(JSONObject json) {
        LinkedHashMap actions = new LinkedHashMap();
        if (json != null && json.opt("levels") != null && (json.opt("levels") instanceof JSONObject)) {
            JSONObject levelsJson = json.optJSONObject("levels");
            for (int level : LEVELS) {
                JSONObject levelJson = levelsJson.optJSONObject(String.valueOf(level));
                if (levelJson != null) {
                    Object shareSwitch = levelJson.opt("share_pl_sw");
                    if (isWholeNumber(shareSwitch) && ((Number) shareSwitch).intValue() == 2) {
                        actions.put(Integer.valueOf(level), ActionPolicy.sharePolicy());
                    }
                }
            }
        }
        return actions;
    }

    /**
     * Works in two phases. First it validates each level's enter and exit on its own; then it
     * keeps only the levels whose severity rises. Percent metrics need enter ≤ 100 and exit < 100,
     * and both values must be ≥ 0.
     */
    private static Map<Integer, ThresholdRange> parseThresholds(JSONObject json, String metric) {
        LinkedHashMap<Integer, ThresholdRange> candidates = new LinkedHashMap<>();
        if (json == null) {
            return candidates;
        }
        boolean isPercent = "process_cpu_usage".equals(metric) || "reject_rate".equals(metric) || "system_memory_headroom".equals(metric);
        boolean isBinary = "low_memory".equals(metric) || "main_thread_timeout".equals(metric);
        boolean isHeadroom = isHeadroomMetric(metric);
        for (int level : LEVELS) {
            // Level 1 reads "watch", level 2 "protect" and level 3 "critical".
            JSONObject levelJson = json.optJSONObject(level == 1 ? "watch" : level == 2 ? "protect" : "critical");
            if (levelJson != null) {
                Double enter = toDouble(levelJson.opt("enter"));
                Double exit = toDouble(levelJson.opt("exit"));
                if (enter != null && exit != null && exit.doubleValue() >= 0 && enter.doubleValue() >= 0 && (!isPercent || (enter.doubleValue() <= 100.0d && exit.doubleValue() < 100.0d))) {
                    boolean valid;
                    if (isBinary) {
                        // Binary signals enter at 1 and exit at 0
                        valid = enter.doubleValue() == 1.0d && exit.doubleValue() == 0.0d;
                    } else if (isHeadroom) {
                        // Headroom rises as pressure eases, so the exit lies above the entry
                        valid = exit.doubleValue() > enter.doubleValue();
                    } else {
                        // For ordinary metrics the exit must be below the entry. For example, a
                        // CPU range with enter 70 and exit 60 passes, while enter 60 and exit 70
                        // is dropped.
                        valid = exit.doubleValue() < enter.doubleValue();
                    }
                    if (valid) {
                        candidates.put(Integer.valueOf(level), new ThresholdRange(enter.doubleValue(), exit.doubleValue(), (byte) 0));
                    }
                }
            }
        }
        // Each accepted level must be more severe than the previously accepted one;
        // binary signals keep only the lowest configured level
        LinkedHashMap<Integer, ThresholdRange> accepted = new LinkedHashMap<>();
        // Headroom grows more severe as it falls, so the comparison starts at +∞; the other
        // metrics start at -∞ and must rise.
        double previousExit;
        if (isHeadroom) {
            previousExit = Double.POSITIVE_INFINITY;
        } else {
            previousExit = Double.NEGATIVE_INFINITY;
        }
        double previousEnter = previousExit;
        for (int level : LEVELS) {
            // A rejected level does not update previousEnter or previousExit. With watch 70/60,
            // protect 65/55 and critical 90/80, protect is dropped because 65 is not above 70, and
            // critical is compared against watch and kept.
            ThresholdRange range = candidates.get(Integer.valueOf(level));
            if (range != null) {
                boolean ordered;
                if (isBinary) {
                    // Binary metrics accept only the first level that passed phase one; later
                    // levels would repeat the same 1/0 pair.
                    ordered = accepted.isEmpty();
                } else if (isHeadroom) {
                    ordered = ThresholdRange.enterOf(range) < previousEnter && ThresholdRange.exitOf(range) <= previousExit;
                } else {
                    ordered = ThresholdRange.enterOf(range) > previousEnter && ThresholdRange.exitOf(range) >= previousExit;
                }
                if (ordered) {
                    accepted.put(Integer.valueOf(level), range);
                    previousEnter = ThresholdRange.enterOf(range);
                    previousExit = ThresholdRange.exitOf(range);
                }
            }
        }
        return accepted;
    }

    /**
     * Overlays are applied in order: built-in defaults, then the shared defaults, then the domain
     * overrides. The max interval is passed as a one-element array so that applyTransition can
     * write it in place.
     */
    private static TransitionTiming parseTiming(JSONObject defaults, JSONObject overrides) {
        int[] enterSamples = DEFAULT_ENTER_SAMPLES.clone();
        long[] exitStableMs = DEFAULT_EXIT_STABLE_MS.clone();
        long[] maxSampleIntervalMs = {DEFAULT_MAX_SAMPLE_INTERVAL_MS};
        applyTransition(defaults, enterSamples, exitStableMs, maxSampleIntervalMs, false);
        applyTransition(overrides, enterSamples, exitStableMs, maxSampleIntervalMs, true);
        return new TransitionTiming(enterSamples, exitStableMs, maxSampleIntervalMs[0], (byte) 0);
    }

    /**
     * Applies the transition values of the given object. An invalid sample count or exit time
     * resets the field to its default only for overrides; an invalid max sample interval
     * always resets it.
     */
    private static void applyTransition(JSONObject json, int[] enterSamples, long[] exitStableMs, long[] maxSampleIntervalMs, boolean isOverride) {
        if (json != null) {
            String[] sampleKeys = {"watch_enter_samples", "protect_enter_samples", "critical_enter_samples"};
            String[] stableKeys = {"watch_exit_stable_ms", "protect_exit_stable_ms", "critical_exit_stable_ms"};
            for (int index = 0; index < 3; index++) {
                int samples = toIntOrDefault(json.opt(sampleKeys[index]));
                // Accepts 1..20 samples. A value of 0 or 25 is ignored in shared defaults. In
                // overrides, where the key exists, it restores the built-in default instead of
                // keeping the shared value.
                if (samples > 0 && samples <= 20) {
                    enterSamples[index] = samples;
                } else if (isOverride && json.has(sampleKeys[index])) {
                    enterSamples[index] = DEFAULT_ENTER_SAMPLES[index];
                }
                long stableMs = toLong(json.opt(stableKeys[index]));
                // Accepts 0..600000 ms and then raises the value to the 10000 floor. Out-of-range
                // values follow the same override rule as the sample counts.
                if (stableMs >= 0L && stableMs <= 600000L) {
                    exitStableMs[index] = Math.max(MIN_EXIT_STABLE_MS, stableMs);
                } else if (isOverride && json.has(stableKeys[index])) {
                    exitStableMs[index] = DEFAULT_EXIT_STABLE_MS[index];
                }
            }
            // Runs only when the key exists. An accepted value such as 60000 is stored and the
            // method returns, since this is its last step. A rejected value such as 30000 resets
            // the interval to 40000 at either layer.
            if (json.has("max_sample_interval_ms")) {
                long interval = toLong(json.opt("max_sample_interval_ms"));
                if (interval >= MIN_MAX_SAMPLE_INTERVAL_MS && interval <= 600000L) {
                    maxSampleIntervalMs[0] = interval;
                    return;
                }
                maxSampleIntervalMs[0] = DEFAULT_MAX_SAMPLE_INTERVAL_MS;
            }
        }
    }

    public static OverloadGuardConfig empty() {
        // Switch off, enabled, and no domain policies, so hasEnabledPolicy is false.
        return new OverloadGuardConfig(2, true, Collections.emptyMap());
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isSwitchOn() {
        return this.switchState == 1;
    }

    public final Map<Integer, GuardLevelPolicy> getDomainPolicies() {
        return this.domainPolicies;
    }

    /**
     * True when some domain policy is enabled. That requires the domain's own switch to be on and
     * at least one metric with a valid threshold.
     */
    public final boolean hasEnabledPolicy() {
        Iterator<GuardLevelPolicy> it = this.domainPolicies.values().iterator();
        while (it.hasNext()) {
            if (it.next().enabled) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        return Objects.hash(Integer.valueOf(this.switchState), Boolean.valueOf(this.enabled), this.domainPolicies);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OverloadGuardConfig)) {
            return false;
        }
        OverloadGuardConfig other = (OverloadGuardConfig) obj;
        return this.switchState == other.switchState && this.enabled == other.enabled && this.domainPolicies.equals(other.domainPolicies);
    }

    /**
     * A null json gives empty(). A "domains" value that is not an array gives a disabled config
     * with no policies. A missing "domains" is treated as an empty array, giving an enabled config
     * with no policies. The top-level switch is stored separately from each domain's switch.
     */
    public static OverloadGuardConfig parse(JSONObject json) {
        if (json == null) {
            return empty();
        }
        int switchState = parseSwitch(json.opt("sw"));
        JSONArray domains = json.optJSONArray("domains");
        if (domains == null) {
            if (json.has("domains")) {
                return new OverloadGuardConfig(switchState, false, Collections.emptyMap());
            }
            domains = new JSONArray();
        }
        LinkedHashMap domainCounts = new LinkedHashMap();
        // Counts each valid domain id so the second pass can drop repeated ids, as in
        // DomainLevelConfig.parse.
        for (int index = 0; index < domains.length(); index++) {
            JSONObject entry = domains.optJSONObject(index);
            if (entry != null) {
                int domain = toIntOrDefault(entry.opt("domain"));
                if (domain > 0 && domain <= 4) {
                    Integer key = Integer.valueOf(domain);
                    Integer count = (Integer) domainCounts.get(key);
                    domainCounts.put(key, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
                }
            }
        }
        // Domains that appear more than once are ignored
        LinkedHashMap policies = new LinkedHashMap();
        for (int index = 0; index < domains.length(); index++) {
            JSONObject entry = domains.optJSONObject(index);
            if (entry != null) {
                int domain = toIntOrDefault(entry.opt("domain"));
                if (domain > 0 && domain <= 4 && ((Integer) domainCounts.get(Integer.valueOf(domain))).intValue() == 1) {
                    // transition_defaults is read again for each domain, and each domain gets its
                    // own TransitionTiming.
                    policies.put(Integer.valueOf(domain), parseDomain(domain, entry, json.optJSONObject("transition_defaults")));
                }
            }
        }
        return new OverloadGuardConfig(switchState, true, policies);
    }

    /**
     * Only the metric names listed for this domain are read; other keys under "thresholds" are
     * ignored. Timing and actions are parsed even when the domain's switch is off.
     */
    private static GuardLevelPolicy parseDomain(int domain, JSONObject json, JSONObject transitionDefaults) {
        boolean enabled;
        int switchState = parseSwitch(json.opt("sw"));
        LinkedHashMap thresholds = new LinkedHashMap();
        JSONObject thresholdsJson = json.optJSONObject("thresholds");
        if (thresholdsJson != null) {
            // Domain ids reaching here are in 1..4, so domain - 1 is always a valid index.
            for (String metric : DOMAIN_METRICS[domain - 1]) {
                Map<Integer, ThresholdRange> ranges = parseThresholds(thresholdsJson.optJSONObject(metric), metric);
                if (!ranges.isEmpty()) {
                    thresholds.put(metric, ranges);
                }
            }
        }
        TransitionTiming timing = parseTiming(transitionDefaults, json.optJSONObject("transition"));
        Map<Integer, ActionPolicy> actions = parseActions(json.optJSONObject("app_actions"));
        // Enabled only when the domain's own switch is on and at least one metric kept a
        // threshold; a switched-on domain with no valid ranges stays disabled.
        if (switchState == 1) {
            enabled = !thresholds.isEmpty();
        } else {
            enabled = false;
        }
        return new GuardLevelPolicy(enabled, thresholds, timing, actions);
    }

    // 1 = on, 2 = off
    private static int parseSwitch(Object value) {
        // Any value that ConfigUtils.toBoolean reads as true, with false as the fallback, gives 1;
        // everything else gives 2.
        if (ConfigUtils.toBoolean(value, false)) {
            return 1;
        }
        return 2;
    }

    private OverloadGuardConfig(int switchState, boolean enabled, Map<Integer, GuardLevelPolicy> map) {
        this.switchState = switchState;
        this.enabled = enabled;
        // The outer map is copied in insertion order and wrapped; each GuardLevelPolicy is already
        // immutable.
        this.domainPolicies = Collections.unmodifiableMap(new LinkedHashMap(map));
    }
}
