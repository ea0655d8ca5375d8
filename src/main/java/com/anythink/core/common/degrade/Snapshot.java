/*
 * Immutable record of a level, status code, phase, tags, label, extra object, timestamp, counter
 * array and three time values. The constructor takes its own copies of tags and counters, so later
 * changes to the caller's set or array do not show here.
 */
package com.anythink.core.common.degrade;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Snapshot {

    private final int statusCode;
    private final int level;
    private final Phase state;
    private final Set<String> tags;
    private final String label;
    private final Object extra;
    private final long timestamp;
    private final int[] counters;

    private final long window;
    private final long expiry;
    private final long deadline;

    public static Snapshot initial(int level) {
        // Starts STABLE with status 0, no tags, a zeroed four-slot counter array, timestamp,
        // window and deadline -1 and expiry 0.
        return new Snapshot(
                level, 0, Phase.STABLE, Collections.<String>emptySet(),
                null, null, -1, new int[4], -1, 0, -1);
    }

    private int counterAt(int index) {
        if (index <= 0 || index > 3) return 0;
        return counters[index];
    }

    private Set<String> getTags() {
        return tags;
    }

    private String getLabel() {
        return label;
    }

    private Object getExtra() {
        return extra;
    }

    private long getTimestamp() {
        return timestamp;
    }

    // counters 1..3, index 0 unused
    private int[] getCounters() {
        return Arrays.copyOfRange(counters, 1, 4);
    }

    private long getWindow() {
        return window;
    }

    private long getExpiry() {
        return expiry;
    }

    public final Phase getState() {
        return state;
    }

    public final long getDeadline() {
        return deadline;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final int getLevel() {
        return level;
    }

    public Snapshot(int level, int reason, Phase state, Set<String> tags,
             String label, Object extra, long timestamp,
             int[] counters, long window, long expiry, long deadline) {
        this.level = level;
        this.statusCode = reason;
        this.state = state;
        // Copied into an insertion-ordered set and wrapped read-only; a null tags argument throws
        // here.
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(tags));
        this.label = label;
        this.extra = extra;
        this.timestamp = timestamp;
        // clone throws on a null array, and the array length is kept as given.
        this.counters = counters.clone();
        this.window = window;
        // A negative expiry is stored as 0, e.g. -5 becomes 0.
        this.expiry = Math.max(0, expiry);
        this.deadline = deadline;
    }

    private Snapshot(int level, Phase state, Set<String> tags,
                     String label, Object extra, int[] counters) {
        this(level, 0, state, tags, label, extra, -1, counters, -1, 0, -1);
    }

    public enum Phase {RISING, STABLE, RECOVERING, PAUSED}
}
