package com.anythink.core.common.monitor.anr;

import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>A scheduler that supports deadline-based scheduling, as well as key registration, cancellation, start execution, and expiration execution.
 *
 * <p>The scheduler uses ({@code priorityQueue}) combined with a {@code taskByKey} map:
 * <ul>
 *   <li>Each task is identified by a key string: {@code name + "|" + tag + "|" + priority}.</li>
 *   <li>{@link #add(ScheduledTask)} is idempotent: only the first registration succeeds.</li>
 *   <li>{@link #startTask(String)} and {@link #cancel(String)} both delegate to
 *       {@link ScheduledTask#start()} / {@link ScheduledTask#cancel()}, which use CAS to PREVENT races.</li>
 *   <li>{@link #drain(long, int)} pops due tasks in deadline order and expires them while
 *       holding the lock, bounded by {@link #MAX_DRAIN_BATCH} per call.</li>
 *   <li>The queue size is capped by {@link #maxSize} to prevent unbounded growth.</li>
 * </ul>
 *
 * <p>All public mutators return {@code true} only when the operation actually took effect;
 * {@code false} indicates the key was already present, the scheduler was at capacity, or
 * the task was in an incompatible state.
 */
public final class TaskScheduler {

    /** Maximum number of tasks processed in a single {@link #drain} call. */
    public static final int MAX_DRAIN_BATCH = 64;

    /** Default max queue size. Beyond this, {@link #add} rejects new tasks. */
    public static final int DEFAULT_MAX_SIZE = 512;

    /**
     * Holds only tasks not yet started, cancelled or drained. The queue can keep entries whose key
     * no longer maps to them; these stale entries leave on drain or purge.
     */
    private final ConcurrentHashMap<String, ScheduledTask> tasksByKey = new ConcurrentHashMap<String, ScheduledTask>();

    /**
     * The queue is guarded by lock. tasksByKey is also read and written outside the lock by cancel
     * and startTask.
     */
    private final PriorityQueue<ScheduledTask> queue = new PriorityQueue<ScheduledTask>();
    private final Object lock = new Object();

    /** Count of {@link #add} calls rejected because the queue was full. */
    private final AtomicLong rejectedCount =
            new AtomicLong();
    /** Count of tasks removed/drained from the queue. */
    private final AtomicLong removedCount =
            new AtomicLong();
    private final AtomicInteger lastDrainCount =
            new AtomicInteger();

    private final int maxSize;

    public TaskScheduler() {
        maxSize = DEFAULT_MAX_SIZE;
    }

    /** Drop queue entries whose key no longer maps to them. */
    private void purgeStale() {
        Iterator<ScheduledTask> it = queue.iterator();
        int purged = 0;
        while (it.hasNext()) {
            ScheduledTask t = it.next();
            // Identity check: an entry is stale when its key is unmapped or maps to a different
            // task.
            if (tasksByKey.get(t.getKey()) != t) {
                it.remove();
                purged++;
            }
        }
        if (purged > 0) {
            removedCount.addAndGet(purged);
        }
    }

    /**
     * Schedule a task. Idempotent: returns {@code false} if the key is already registered,
     * the scheduler is full, or the input is {@code null}.
     */
    public final boolean add(ScheduledTask scheduledTask) {
        if (scheduledTask == null) {
            return false;
        }
        synchronized (lock) {
            // Stale entries are scanned only when the queue is full, so a normal add is not a
            // linear pass.
            if (queue.size() >= maxSize) {
                // Drop stale entries before rejecting.
                Iterator<ScheduledTask> it = queue.iterator();
                int purged = 0;
                while (it.hasNext()) {
                    ScheduledTask t = it.next();
                    if (tasksByKey.get(t.getKey()) != t) {
                        it.remove();
                        purged++;
                    }
                }
                if (purged > 0) {
                    removedCount.addAndGet(purged);
                }
            }
            if (queue.size() >= maxSize) {
                rejectedCount.incrementAndGet();
                return false;
            }
            // putIfAbsent under the lock enforces one task per key; a duplicate returns false and
            // is not counted as rejected.
            ScheduledTask prev = tasksByKey.putIfAbsent(scheduledTask.getKey(), scheduledTask);
            if (prev != null) {
                return false;
            }
            queue.offer(scheduledTask);
            return true;
        }
    }

    /** Same as {@link #add}. */
    private boolean tryAdd(ScheduledTask scheduledTask) {
        return add(scheduledTask);
    }

    /**
     * Cancel a registered task by key.
     *
     * @return {@code true} if the task transitioned to {@link ScheduledTask.State#CANCELLED}
     *         and was removed from the key map; {@code false} if the key is unknown or the task
     *         was already started or cancelled (including double-cancel from racing call sites).
     */
    public final boolean cancel(String key) {
        ScheduledTask t = tasksByKey.get(key);
        if (t != null && t.cancel()) {
            // The two-argument remove leaves alone a different task registered later under the
            // same key.
            tasksByKey.remove(key, t);
            return true;
        }
        return false;
    }

    private boolean cancelTask(ScheduledTask scheduledTask) {
        return scheduledTask != null && cancel(scheduledTask.getKey());
    }

    /**
     * Mark a task as started. After this returns {@code true}, {@link #cancel(String)} and
     * subsequent {@link #drain} actions become no-ops.
     *
     * @return {@code true} on first successful start; {@code false} if the key is unknown or the
     *         task was already started or cancelled.
     */
    public final boolean startTask(String key) {
        ScheduledTask t = tasksByKey.get(key);
        if (t != null && t.start()) {
            tasksByKey.remove(key, t);
            return true;
        }
        return false;
    }

    /** Drain up to {@link #MAX_DRAIN_BATCH} expired tasks at the given timestamp. */
    private int drainExpired(long nowMs) {
        return drain(nowMs, MAX_DRAIN_BATCH);
    }

    /**
     * Drain up to {@code maxBatch} expired tasks. Returns the number actually executed.
     * Tasks already started/cancelled in the meantime are skipped.
     */
    public final int drain(long nowMs, int maxBatch) {
        // Capped at MAX_DRAIN_BATCH: maxBatch 200 gives 64, and a negative value gives 0.
        int toDrain = Math.min(MAX_DRAIN_BATCH, Math.max(0, maxBatch));
        int count = 0;
        int executed = 0;
        synchronized (lock) {
            while (count < toDrain) {
                ScheduledTask head = queue.peek();
                // The queue is ordered by deadline, so the first future deadline ends the pass.
                if (head == null || head.getDeadline() > nowMs) {
                    break;
                }
                queue.poll();
                count++;
                // Started or cancelled entries are popped and counted too, but only tasks that
                // expire here add to executed.
                tasksByKey.remove(head.getKey(), head);
                // expire() uses CAS scheduled→expired; only the winner runs.
                if (head.expire()) {
                    executed++;
                }
            }
        }
        // Both counters count popped entries, not executed ones.
        lastDrainCount.set(count);
        removedCount.addAndGet(count);
        return executed;
    }

    private long getNextDeadline() {
        synchronized (lock) {
            ScheduledTask head = queue.peek();
            // Returns -1 when nothing is queued.
            return head == null ? -1L : head.getDeadline();
        }
    }

    public final int getQueueSize() {
        synchronized (lock) {
            return queue.size();
        }
    }

    public final int size() {
        // Counts keyed tasks, which can differ from getQueueSize while stale entries remain
        // queued.
        return tasksByKey.size();
    }

    public final long getRejectedCount() {
        return rejectedCount.get();
    }

    private long getRemovedCount() {
        return removedCount.get();
    }

    private int getLastDrainCount() {
        return lastDrainCount.get();
    }
}
