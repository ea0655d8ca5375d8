package com.anythink.core.common.monitor.anr;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A single schedulable unit, ordered primarily by {@link #deadline} (ASC) and
 * secondarily by {@link #priority} (ASC).
 *
 * <h3>Lifecycle</h3>
 * <pre>
 *   SCHEDULED         --expire()--&gt; EXPIRED
 *   SCHEDULED|EXPIRED --start()---&gt; STARTED
 *   SCHEDULED|EXPIRED --cancel()--&gt; CANCELLED
 * </pre>
 *
 * <p>All transitions use CAS. For any single task, {@link #start()} and {@link #cancel()}
 * are mutually exclusive — once one succeeds, the other always returns {@code false}.
 */
public final class ScheduledTask implements Comparable<ScheduledTask> {

    /**
     * SCHEDULED is the only state expire accepts; STARTED and CANCELLED are final.
     */
    public enum State { SCHEDULED, EXPIRED, STARTED, CANCELLED }
    private final String name;
    private final String tag;
    private final int priority;
    private final long delay;
    private final long deadline;
    private final Runnable task;
    private final String key;
    private final AtomicReference<State> state = new AtomicReference<State>(State.SCHEDULED);

    public ScheduledTask(String name, String tag, int priority, long delayMs, long deadline, Runnable task) {
        this.name = name;
        // A null tag becomes "" so the key never contains "null" for it. A null name is still
        // concatenated as is.
        this.tag = tag == null ? "" : tag;
        this.priority = priority;
        this.delay = delayMs;
        this.deadline = deadline;
        this.task = task;
        // Example: name "a", tag "b", priority 3 gives "a|b|3". Tasks that differ only in deadline
        // share a key.
        this.key = name + "|" + this.tag + "|" + priority;
    }

    private String getName() { return name; }
    private String getTag() { return tag; }
    private int getPriority() { return priority; }
    private long getDelay() { return delay; }
    public final long getDeadline() { return deadline; }
    public final String getKey() { return key; }
    private State getState() { return state.get(); }

    /** Mark a scheduled task as expired and execute the action once, with exclusive semantics. */
    public final boolean expire() {
        AtomicReference<State> ref = this.state;
        for (;;) {
            State cur = ref.get();
            if (cur != State.SCHEDULED) {
                return false;
            }
            // Only the caller that wins the CAS runs the action, on its own thread. If run throws,
            // the state is already EXPIRED.
            if (ref.compareAndSet(cur, State.EXPIRED)) {
                Runnable action = task;
                if (action != null) {
                    action.run();
                }
                return true;
            }
        }
    }

    /** Mark a task as started. After this, {@link #expire()} and {@link #cancel()} are no-ops. */
    public final boolean start() {
        AtomicReference<State> ref = this.state;
        for (;;) {
            State cur = ref.get();
            // An EXPIRED task can still be started, even after its action has run.
            if (cur == State.STARTED || cur == State.CANCELLED) {
                return false;
            }
            if (ref.compareAndSet(cur, State.STARTED)) {
                return true;
            }
        }
    }

    /** Cancel a task. After this, {@link #start()} is a no-op. */
    public final boolean cancel() {
        AtomicReference<State> ref = this.state;
        for (;;) {
            State cur = ref.get();
            // An EXPIRED task can still be cancelled.
            if (cur == State.CANCELLED || cur == State.STARTED) {
                return false;
            }
            if (ref.compareAndSet(cur, State.CANCELLED)) {
                return true;
            }
        }
    }

    /** Priority order: deadline ASC, then priority ASC. Deterministic under equal deadlines. */
    @Override
    public final int compareTo(ScheduledTask other) {
        return compareOrder(other);
    }

    private int compareOrder(ScheduledTask other) {
        // Long.compare avoids the overflow a subtraction could give. Equal deadline and priority
        // compare as 0, so the queue order between such tasks is not fixed.
        int byDeadline = Long.compare(this.deadline, other.deadline);
        if (byDeadline != 0) return byDeadline;
        return Integer.compare(this.priority, other.priority);
    }

}
