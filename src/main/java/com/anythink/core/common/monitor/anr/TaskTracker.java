/*
 * Tracks tasks across a fixed set of named categories, counting how many are submitted, started,
 * completed, cancelled, rejected or moved, and how long they wait. A caller gets a Request from
 * submit, schedule or createRequest. It then drives the request with markStarted and
 * markCompleted, or ends it early with markCancelled, markRejected or moveTo. Each transition
 * updates the request's Category under that Category's monitor. Delayed requests get a
 * ScheduledTask whose callback, finishRequest, counts the request as finished and queued if it is
 * still SUBMITTED. Each Category keeps lifetime totals plus one Counters slot per period in the
 * current StateHolder; rotateHolder starts a new period and carries live levels forward.
 */
package com.anythink.core.common.monitor.anr;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A single shared tracker is reached through getInstance, since both constructors are private; all
 * mutable counting state sits in the Category objects and the holder chain it owns.
 */
public final class TaskTracker {
    /**
     * The order here fixes each Category's index, the Counters slot it writes, and the iteration
     * order of every Report; reordering or inserting names shifts all three together.
     */
    private static final String[] CATEGORIES = {
            "core", "mediation", "network", "io", "tracking",
            "scheduler", "dns", "tcp", "adapter", "kv"
    };
    /**
     * CATEGORIES must stay declared above this line. Building INSTANCE creates a StateHolder that
     * sizes its slots from CATEGORIES, and that array would still be null if it were initialized
     * later.
     */
    private static final TaskTracker INSTANCE = new TaskTracker(new UptimeClock());
    /**
     * Every timestamp in a Request and every age in a snapshot comes from this clock, so all
     * comparisons assume one millisecond time base.
     */
    private final Clock clock;
    private final TaskScheduler scheduler;
    /**
     * Built once in the constructor and wrapped unmodifiable, so the set of names and their
     * indexes never changes after construction; a lookup miss is how unknown categories are
     * detected.
     */
    private final Map<String, Category> categories;
    /**
     * Passed to every Category as totalQueued, so each incrementQueued or decrementQueued in any
     * category moves this one shared counter too.
     */
    private final AtomicLong total = new AtomicLong();
    /**
     * Feeds nextId, which hands each ScheduledTask a non-negative id.
     */
    private final AtomicInteger nextId = new AtomicInteger();
    /**
     * Incremented once per request accepted into a known category, including those from submit; it
     * is never decremented, and snapshot reports it as the total.
     */
    private final AtomicLong submitted = new AtomicLong();
    /**
     * Read by markStarted and availableSlots and passed to scheduler.drain; the default of 64
     * already lies inside the 16..256 range that setCapacity enforces.
     */
    private volatile int capacity = 64;
    /**
     * This initializer runs before the constructor body assigns categories, which works because
     * the StateHolder constructor reads only the static CATEGORIES array and stores the owner
     * without touching its fields.
     */
    private final AtomicReference<StateHolder> holder = new AtomicReference<>(new StateHolder(this, null));

    /**
     * Transitions only move forward through compareAndSet: SUBMITTED can go to STARTED, CANCELLED
     * or REJECTED, and STARTED can go only to COMPLETED. SUBMITTED and STARTED are the pending
     * states.
     */
    public enum State {SUBMITTED, STARTED, COMPLETED, CANCELLED, REJECTED}

    /**
     * One tracked task. The started flag stands for one queued count the category is owed back,
     * and completed for one outstanding count; whichever transition consumes a flag first with
     * getAndSet(false) releases that count, so it is released once.
     */
    public static final class Request {

        /**
         * Returned for unknown categories. Its null tracker makes every transition a no-op and
         * isPending false.
         */
        private static final Request EMPTY = new Request();
        private final TaskTracker tracker;
        /**
         * Held atomically because moveTo rewrites it while other transitions may be reading it to
         * find the Category to update.
         */
        private final AtomicReference<String> categoryName;
        private final String label;
        private final long createdAt;
        private final AtomicLong queuedAt;
        /**
         * Category.snapshot ages active requests from this value and skips any whose value is
         * still in the future, so a delayed request is not counted as waiting before its planned
         * time.
         */
        private final AtomicLong waitedAt;
        private final boolean noTimeout;
        private final AtomicReference<State> state = new AtomicReference<>(State.SUBMITTED);
        /**
         * True when recordStart counted this request as queued, or after moveTo or
         * cancelIfSubmitted raised the queued level on its behalf.
         */
        private final AtomicBoolean started = new AtomicBoolean();
        /**
         * Set only by cancelIfSubmitted after recordFinish raised outstanding, so the next
         * transition knows to lower outstanding again.
         */
        private final AtomicBoolean completed = new AtomicBoolean();
        /**
         * Used only by markCancelled, so recordCompletion runs at most once for a started request.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * A one-shot guard shared by moveTo and markRejected; once taken it is never cleared.
         */
        private final AtomicBoolean finalized = new AtomicBoolean();
        /**
         * Non-null only when the scheduler accepted the task; transitions use its key to start or
         * cancel it, and moveTo clears it.
         */
        private volatile ScheduledTask pendingTask;
        /**
         * Written by markStarted before the request enters the queued set, so markCompleted and
         * Category.snapshot always measure from the real start; it stays 0 for requests that never
         * start.
         */
        private volatile long startTime;

        /**
         * The started argument records whether recordStart already counted this request as queued,
         * so that count can be handed back later.
         */
        private Request(final TaskTracker tracker, final String categoryName, final String label, final long now, final long startTime, final boolean started, final boolean noTimeout) {
            this.tracker = tracker;
            this.categoryName = new AtomicReference<>(categoryName);
            // A null label is stored as "" so snapshot never yields a null label.
            this.label = label == null ? "" : label;
            this.createdAt = now;
            this.queuedAt = new AtomicLong(now);
            // waitedAt starts at the planned start time, so latency is measured from then; e.g.
            // planned 5000 and started 5300 gives 300, and starting early gives 0.
            this.waitedAt = new AtomicLong(startTime);
            this.started.set(started);
            this.noTimeout = noTimeout;
        }

        /**
         * Builds the shared EMPTY request with a null tracker and zeroed times, so no Category or
         * scheduler is ever reached through it.
         */
        private Request() {
            this.tracker = null;
            this.categoryName = new AtomicReference<>("");
            this.label = "";
            this.createdAt = 0;
            this.queuedAt = new AtomicLong();
            this.waitedAt = new AtomicLong();
            this.noTimeout = true;
        }

        public static Request empty() {
            return EMPTY;
        }

        private String getCategory() {
            return categoryName.get();
        }

        private String getLabel() {
            return label;
        }

        private long getCreatedAt() {
            return createdAt;
        }

        /**
         * The empty request reports false even though its state field starts as SUBMITTED.
         */
        public boolean isPending() {
            if (tracker == null) return false;
            final State s = state.get();
            return s == State.SUBMITTED || s == State.STARTED;
        }

        /**
         * Moves the request from SUBMITTED to STARTED, tells the scheduler about the start, shifts
         * the request from the category's active set to its queued set, records its start latency
         * and releases any counts owed through the flags.
         */
        public void markStarted() {
            if (tracker == null) return;
            // Only SUBMITTED to STARTED records anything. started and completed are consumed with
            // getAndSet(false), so each is released at most once.
            while (true) {
                if (state.compareAndSet(State.SUBMITTED, State.STARTED)) {
                    final ScheduledTask task = pendingTask;
                    // The scheduler is told only when a task was registered; requests with no task
                    // skip this call.
                    if (task != null) tracker.scheduler.startTask(task.getKey());
                    final long now = tracker.clock.now();
                    // startTime is set before removeQueued puts the request where snapshot and
                    // markCompleted read it, so neither ever sees a stale 0 for a started request.
                    startTime = now;
                    final Category cat = tracker.categories.get(categoryName.get());
                    if (cat != null) {
                        cat.removeQueued(this);
                        // Requests created by submit always record latency 0.
                        cat.recordLatency(started.getAndSet(false), completed.getAndSet(false),
                                noTimeout ? 0 : Math.max(0, now - waitedAt.get()));
                    }
                    // drain runs after the category is updated, using the capacity in effect at
                    // that moment.
                    tracker.scheduler.drain(now, tracker.getCapacity());
                    return;
                }
                // A failed CAS while the state is still SUBMITTED is retried. Any other state
                // means another transition won, so nothing is recorded.
                if (state.get() == State.SUBMITTED) continue;
                return;
            }
        }

        /**
         * Only a STARTED request can complete. It leaves the queued set and records its run time,
         * which lowers the category's waitCount raised by markStarted's recordLatency.
         */
        public void markCompleted() {
            if (tracker == null) return;
            while (true) {
                if (state.compareAndSet(State.STARTED, State.COMPLETED)) {
                    final Category cat = tracker.categories.get(categoryName.get());
                    if (cat != null) {
                        cat.removeQueuedEntry(this);
                        // This is the time since markStarted set startTime, floored at 0.
                        cat.recordWait(Math.max(0, tracker.clock.now() - startTime));
                    }
                    return;
                }
                // The retry covers a failed CAS while the state still reads STARTED; once the
                // state has moved on, the completion is silently dropped.
                if (state.get() == State.STARTED) continue;
                return;
            }
        }

        /**
         * The state is read once up front, and that value picks the branch; a request that is
         * COMPLETED, CANCELLED or REJECTED falls through both branches unchanged.
         */
        public void markCancelled() {
            if (tracker == null) return;
            final State s = state.get();
            if (s == State.SUBMITTED) {
                while (true) {
                    if (state.compareAndSet(State.SUBMITTED, State.CANCELLED)) {
                        final ScheduledTask task = pendingTask;
                        // The task is cancelled so it does not fire; even if it did,
                        // cancelIfSubmitted would return at once because the state is no longer
                        // SUBMITTED.
                        if (task != null) tracker.scheduler.cancel(task.getKey());
                        final Category cat = tracker.categories.get(categoryName.get());
                        if (cat != null) {
                            cat.removeActive(this);
                            // Counted as a finish and a completion; the flags hand back any queued
                            // or outstanding counts this request still holds.
                            cat.recordCancel(started.getAndSet(false), completed.getAndSet(false));
                        }
                        // Set after the category update; the STARTED branch below cannot run for
                        // this request afterwards because its state is CANCELLED.
                        cancelled.set(true);
                        return;
                    }
                    if (state.get() == State.SUBMITTED) continue;
                    break;
                }
            }
            // Cancelling a started request leaves its state STARTED, so it stays pending and
            // markCompleted can still record. The cancelled flag makes the completion count happen
            // once. If s was SUBMITTED but another transition won, neither branch runs.
            if (s == State.STARTED && cancelled.compareAndSet(false, true)) {
                final Category cat = tracker.categories.get(categoryName.get());
                if (cat != null) {
                    cat.removeQueuedEntry(this);
                    cat.recordCompletion();
                }
            }
        }

        /**
         * Moves a still-SUBMITTED request to another known category: it is counted as a moved
         * reject in the source, its timer is dropped, its timing restarts now, and it is counted
         * as started and queued in the target. Unknown targets, non-SUBMITTED requests and second
         * moves do nothing.
         */
        public void moveTo(final String target) {
            final TaskTracker t = tracker;
            if (t == null || !t.categories.containsKey(target)) return;
            // finalized is taken before the same-category check. Even a move to the current
            // category uses up the single allowed move and makes a later markRejected a no-op.
            if (state.get() != State.SUBMITTED || !finalized.compareAndSet(false, true)) return;
            final String source = categoryName.get();
            if (source.equals(target)) return;
            final Category sourceCat = t.categories.get(source);
            if (sourceCat != null) {
                sourceCat.removeActive(this);
                // The true first argument marks this reject as a move, so cancelCount and the
                // period's rejectedAcquires rise alongside rejectCount.
                sourceCat.recordReject(true, started.getAndSet(false), completed.getAndSet(false));
            }
            final ScheduledTask task = pendingTask;
            if (task != null) {
                t.scheduler.cancel(task.getKey());
                // No replacement task is created for the target, so after a move only explicit
                // transitions end the request; clearing the field also stops later transitions
                // from cancelling a task that no longer applies.
                pendingTask = null;
            }
            final long now = t.clock.now();
            categoryName.set(target);
            // Both times restart at the move, so the target's snapshot ages the request from now;
            // e.g. moved at 4000 and sampled at 4600 gives an age of 600.
            queuedAt.set(now);
            waitedAt.set(now);
            // The moved request counts as queued in the target, and started is set so the next
            // transition releases that count there.
            started.set(true);
            // This is never null, because target was checked against the unmodifiable categories
            // map above.
            final Category targetCat = t.categories.get(target);
            // The false second argument means no acquire is counted, so the move adds nothing to
            // the period total in StateHolder.snapshot.
            targetCat.recordStart(true, false);
            targetCat.addActive(this);
        }

        /**
         * Ends a SUBMITTED request as rejected, cancels its timer, removes it from the active set
         * and hands back the counts its flags hold.
         */
        public void markRejected() {
            if (tracker == null) return;
            // markRejected shares finalized with moveTo, so a request is either rejected or moved,
            // never both, and at most once.
            if (!finalized.compareAndSet(false, true)) return;
            // The finalized flag is already taken at this point, so if the CAS finds the state has
            // left SUBMITTED the request simply stays as it is and can no longer be moved either.
            while (true) {
                if (state.compareAndSet(State.SUBMITTED, State.REJECTED)) {
                    final ScheduledTask task = pendingTask;
                    if (task != null) tracker.scheduler.cancel(task.getKey());
                    final Category cat = tracker.categories.get(categoryName.get());
                    if (cat != null) {
                        cat.removeActive(this);
                        cat.recordReject(false, started.getAndSet(false), completed.getAndSet(false));
                    }
                    return;
                }
                if (state.get() == State.SUBMITTED) continue;
                return;
            }
        }
    }

    /**
     * Holds per-category live levels and lifetime totals. Every mutator is synchronized on the
     * Category, and the request sets are identity-keyed.
     */
    public static final class Category {
        /**
         * Used only to reach the tracker's current holder when fetching this category's slot.
         */
        final TaskTracker tracker;
        /**
         * The tracker-wide total, shared by every Category; see incrementQueued and
         * decrementQueued.
         */
        final AtomicLong totalQueued;
        /**
         * Position of this category in CATEGORIES, used to pick its slot in every StateHolder.
         */
        final int index;
        /**
         * Requests created by schedule or createRequest, or moved in, stay here until they start,
         * are cancelled, are rejected or move away.
         */
        final java.util.IdentityHashMap<Request, Boolean> activeRequests = new java.util.IdentityHashMap<>();
        /**
         * Started requests stay here until they complete or are cancelled after starting.
         */
        final java.util.IdentityHashMap<Request, Boolean> queuedRequests = new java.util.IdentityHashMap<>();
        /**
         * These lifetime counters are never reset; per-period counts live in the Counters slots.
         * All of them are guarded by this object's monitor.
         */
        long startCount;
        long acquireCount;
        long completeCount;
        long finishCount;
        long rejectCount;
        long cancelCount;
        /**
         * Live queued level, raised by recordStart with q and by recordFinish, and lowered through
         * the request flags.
         */
        long queued;
        /**
         * Live outstanding level, raised only by recordFinish and floored at 0 on the way down.
         */
        long outstanding;
        /**
         * Raised by each recordLatency and lowered by each recordWait, so it follows how many
         * started requests have not yet completed.
         */
        long waitCount;
        long waitTotal;
        long waitSamples;
        long maxWait;
        long totalWait;

        public Category(TaskTracker tracker, AtomicLong totalQueued, int index) {
            this.tracker = tracker;
            this.totalQueued = totalQueued;
            this.index = index;
        }

        /**
         * Callers already hold this Category's monitor, which also keeps StateHolder.snapshot from
         * reading the slot mid-update.
         */
        private Counters currentCounters() {
            final StateHolder holder = (TaskTracker.getHolder(tracker)).get();
            final Counters counters = holder.slots[index];
            // setSnapshot takes effect only on the first call for a slot. The levels seen, before
            // the update, when a category is first touched in a period become that slot's starting
            // levels and peak.
            counters.setSnapshot(queued, outstanding, waitCount);
            return counters;
        }

        /**
         * Called only under the monitor, so the plain increment of queued is not raced; the shared
         * total is atomic because other categories change it concurrently.
         */
        private void incrementQueued() {
            queued++;
            // totalQueued is the tracker's shared total, so it always equals the sum of queued over
            // all categories.
            totalQueued.incrementAndGet();
        }

        private void decrementQueued() {
            // The decrement happens only while queued is positive, so queued and the shared total
            // never go negative and stay in step.
            if (queued > 0) {
                queued--;
                totalQueued.decrementAndGet();
            }
        }

        /**
         * An identity map is used, so two requests are always separate entries, and adding the
         * same request twice keeps one entry.
         */
        public synchronized void addActive(Request r) {
            activeRequests.put(r, true);
        }

        public synchronized void removeActive(Request r) {
            activeRequests.remove(r);
        }

        /**
         * This moves the request from the active set to the queued set, where snapshot ages it
         * from startTime instead of waitedAt.
         */
        public synchronized void removeQueued(Request r) {
            activeRequests.remove(r);
            queuedRequests.put(r, true);
        }

        /**
         * Does nothing when the request is absent, e.g. when a request cancelled after starting
         * later completes.
         */
        public synchronized void removeQueuedEntry(Request r) {
            queuedRequests.remove(r);
        }

        /**
         * Walks both request sets under the monitor, so no transition can add or remove entries
         * mid-scan; the result combines the active set's count and oldest age with the queued
         * set's oldest start.
         */
        public synchronized Snapshot snapshot(final long now) {
            long max = 0;
            int recent = 0;
            // Requests whose waitedAt is still in the future are skipped. max is the age of the
            // oldest remaining one; e.g. waitedAt 1000 at now 1800 gives 800.
            for (Iterator<Request> it = activeRequests.keySet().iterator(); it.hasNext(); ) {
                final Request r = it.next();
                final long waitedAt = r.waitedAt.get();
                if (waitedAt > now) continue;
                recent++;
                max = Math.max(max, now - waitedAt);
            }
            String mostRecentLabel = "";
            long oldestQueuedAge = 0;
            for (Iterator<Request> it = queuedRequests.keySet().iterator(); it.hasNext(); ) {
                final Request r = it.next();
                // e.g. startTime 2000 at now 2500 gives an age of 500.
                final long age = now - r.startTime;
                // A tie replaces the earlier pick. Entries with startTime after now never qualify
                // because the age starts at 0, and with no queued entries the label stays "".
                if (age < oldestQueuedAge) continue;
                oldestQueuedAge = age;
                mostRecentLabel = (r.label);
            }
            // The oldest queued age is passed in the waitSum slot and the active count in count;
            // poolStats reads them back by those field names.
            return new Snapshot(recent, max, oldestQueuedAge, mostRecentLabel);
        }

        /**
         * Called with (isStarted, true) when a request is created and with (true, false) by
         * moveTo; acquires feeds the per-period total in StateHolder.snapshot.
         */
        public synchronized void recordStart(final boolean q, final boolean a) {
            final Counters c = currentCounters();
            startCount++;
            c.starts++;
            if (a) c.acquires++;
            if (q) incrementQueued();
            // stamp current levels
            c.queuedStamp = queued;
            c.outstandingStamp = outstanding;
            c.activeStamp = waitCount;
            // Within a slot this peak only rises; e.g. queued levels 3, 5 and then 2 after
            // successive records leave it at 5.
            c.maxQueueStamp = Math.max(c.maxQueueStamp, queued);
        }

        /**
         * Called only from markStarted, with the request's started and completed flags as q and a,
         * so the release of owed counts and the latency sample happen under one lock.
         */
        public synchronized void recordLatency(final boolean q, final boolean a, final long lat) {
            final Counters c = currentCounters();
            acquireCount++;
            c.waits++;
            waitCount++;
            if (q) decrementQueued();
            // outstanding is floored at 0 rather than going negative.
            if (a) outstanding = decrementFloor(outstanding);
            // waitSum keeps the largest latency in the slot, while waitTotalSum and waitTotal hold
            // saturating sums.
            c.waitSum = Math.max(c.waitSum, lat);
            c.waitTotalSum = TaskTracker.addSaturated(c.waitTotalSum, lat);
            c.waitCounter++;
            waitTotal = TaskTracker.addSaturated(waitTotal, lat);
            waitSamples++;
            // stamp current levels
            c.queuedStamp = queued;
            c.outstandingStamp = outstanding;
            c.activeStamp = waitCount;
            c.maxQueueStamp = Math.max(c.maxQueueStamp, queued);
        }

        /**
         * Called only from markCompleted; waitCount is floored at 0, so a completion without a
         * matching start cannot push it below zero.
         */
        public synchronized void recordWait(final long lat) {
            final Counters c = currentCounters();
            completeCount++;
            c.finishes++;
            waitCount = decrementFloor(waitCount);
            c.latencyMax = Math.max(c.latencyMax, lat);
            c.latencySum = TaskTracker.addSaturated(c.latencySum, lat);
            c.latencyCount++;
            // maxWait accumulates a saturating sum of lat over the category's lifetime, and
            // totalWait counts those samples.
            maxWait = TaskTracker.addSaturated(maxWait, lat);
            totalWait++;
            // stamp current levels
            c.queuedStamp = queued;
            c.outstandingStamp = outstanding;
            c.activeStamp = waitCount;
            c.maxQueueStamp = Math.max(c.maxQueueStamp, queued);
        }

        /**
         * Called only from cancelIfSubmitted; it raises both outstanding and queued, and the
         * request's completed and started flags later give both back.
         */
        public synchronized void recordFinish() {
            final Counters c = currentCounters();
            outstanding++;
            incrementQueued();
            // stamp current levels
            c.queuedStamp = queued;
            c.outstandingStamp = outstanding;
            c.activeStamp = waitCount;
            c.maxQueueStamp = Math.max(c.maxQueueStamp, queued);
        }

        /**
         * Only counts are changed and no level moves, so no stamp is taken; this runs for a
         * request cancelled after starting.
         */
        public synchronized void recordCompletion() {
            final Counters c = currentCounters();
            finishCount++;
            c.completions++;
        }

        /**
         * a is true only for moves from moveTo, which also count toward cancelCount; q and out are
         * the request's started and completed flags.
         */
        public synchronized void recordReject(final boolean a, final boolean q, final boolean out) {
            final Counters c = currentCounters();
            rejectCount++;
            c.rejects++;
            if (a) {
                cancelCount++;
                c.rejectedAcquires++;
            }
            if (q) decrementQueued();
            if (out) outstanding = decrementFloor(outstanding);
            // stamp current levels
            c.queuedStamp = queued;
            c.outstandingStamp = outstanding;
            c.activeStamp = waitCount;
            c.maxQueueStamp = Math.max(c.maxQueueStamp, queued);
        }

        /**
         * Counted the same way as recordCompletion, as a finish, but it also releases owed levels
         * and stamps them.
         */
        public synchronized void recordCancel(final boolean q, final boolean out) {
            final Counters c = currentCounters();
            finishCount++;
            c.completions++;
            if (q) decrementQueued();
            if (out) outstanding = decrementFloor(outstanding);
            // stamp current levels
            c.queuedStamp = queued;
            c.outstandingStamp = outstanding;
            c.activeStamp = waitCount;
            c.maxQueueStamp = Math.max(c.maxQueueStamp, queued);
        }

        /**
         * Counts nothing and only releases levels; it is called only from cancelIfSubmitted when a
         * transition slipped between its flag writes.
         */
        public synchronized void recordAcquire(final boolean q, final boolean out) {
            final Counters c = currentCounters();
            if (q) decrementQueued();
            if (out) outstanding = decrementFloor(outstanding);
            // stamp current levels
            c.queuedStamp = queued;
            c.outstandingStamp = outstanding;
            c.activeStamp = waitCount;
            c.maxQueueStamp = Math.max(c.maxQueueStamp, queued);
        }

        /**
         * e.g. 3 gives 2 and 0 stays 0, so levels never turn negative when releases outnumber
         * raises.
         */
        private static long decrementFloor(final long n) {
            return n == 0 ? 0 : n - 1;
        }

        /**
         * Stats is filled by position here too: startCount fills acquired, acquireCount fills
         * started, c.maxQueueStamp fills activeNow and outstanding fills maxQueue.
         */
        public synchronized Stats toStats() {
            // This mixes lifetime counters with three values from the current period's slot (the
            // peak, the largest latency and the largest run time), and fetching the slot may first
            // seed its starting levels.
            final Counters c = currentCounters();
            return new Stats(
                    startCount,
                    acquireCount,
                    completeCount,
                    finishCount,
                    rejectCount,
                    cancelCount,
                    queued,
                    c.maxQueueStamp,
                    outstanding,
                    waitCount,
                    c.waitSum,
                    waitTotal,
                    waitSamples,
                    c.latencyMax,
                    maxWait,
                    totalWait);
        }

        /**
         * An immutable result of Category.snapshot; its fields are package-private and are read by
         * poolStats.
         */
        public static final class Snapshot {
            final int count;
            final long waitMax;
            final long waitSum;
            final String oldestName;

            public Snapshot(final int count, final long waitMax, final long waitSum, final String oldestName) {
                this.count = count;
                this.waitMax = waitMax;
                this.waitSum = waitSum;
                this.oldestName = oldestName;
            }
        }
    }

    /**
     * Immutable and only built inside TaskTracker because the constructor is private; each
     * constructor call decides what every field holds, so the same field means different things
     * depending on whether Category.toStats or StateHolder.snapshot built it.
     */
    public static final class Stats {
        public final long acquired;
        public final long started;
        public final long completedCount;
        public final long finishedCount;
        public final long rejectedCount;
        public final long cancelledCount;
        public final long queuedNow;
        public final long activeNow;
        public final long maxQueue;
        public final long waitSumTotal;
        public final long waitCountTotal;
        public final long maxWaitTime;
        public final long waitTotal;
        public final long samples;
        public final long maxLatency;
        public final long latencyTotal;

        private Stats(
                final long acquired,
                final long started,
                final long completedCount,
                final long finishedCount,
                final long rejectedCount,
                final long cancelledCount,
                final long queuedNow,
                final long activeNow,
                final long maxQueue,
                final long waitSumTotal,
                final long waitCountTotal,
                final long maxWaitTime,
                final long waitTotal,
                final long samples,
                final long maxLatency,
                final long latencyTotal) {
            this.acquired = acquired;
            this.started = started;
            this.completedCount = completedCount;
            this.finishedCount = finishedCount;
            this.rejectedCount = rejectedCount;
            this.cancelledCount = cancelledCount;
            this.queuedNow = queuedNow;
            this.activeNow = activeNow;
            this.maxQueue = maxQueue;
            this.waitSumTotal = waitSumTotal;
            this.waitCountTotal = waitCountTotal;
            this.maxWaitTime = maxWaitTime;
            this.waitTotal = waitTotal;
            this.samples = samples;
            this.maxLatency = maxLatency;
            this.latencyTotal = latencyTotal;
        }
    }

    /**
     * byCategory is wrapped unmodifiable by both producers and iterates in CATEGORIES order.
     */
    public static final class Report {
        public final long total;
        public final Map<String, Stats> byCategory;

        private Report(final long total, final Map<String, Stats> byCategory) {
            this.total = total;
            this.byCategory = byCategory;
        }
    }

    /**
     * Holds one Counters slot per category for a single period. Each slot chains to the previous
     * holder's slot so levels carry forward.
     */
    public static final class StateHolder {
        private final TaskTracker owner;
        /**
         * Sized from the static name list, which has exactly one entry per Category, so each slot
         * index matches a Category index.
         */
        private final Counters[] slots = new Counters[TaskTracker.getCategoryNames().length];

        /**
         * previous is null only for the tracker's first holder; every later one comes from
         * rotateHolder.
         */
        public StateHolder(final TaskTracker owner, final StateHolder previous) {
            this.owner = owner;
            for (int i = 0; i < slots.length; i++) {
                slots[i] = new Counters(previous == null ? null : previous.slots[i]);
            }
        }

        /**
         * Reads a period's slots under each Category's monitor; collectReport calls it on the
         * holder just swapped out, so late writers that fetched that holder before rotation are
         * still waited for.
         */
        public Report snapshot() {
            final LinkedHashMap<String, Stats> byCategory = new LinkedHashMap<>();
            long total = 0;
            int i = 0;
            for (final Map.Entry<String, Category> entry : TaskTracker.getCategories(owner).entrySet()) {
                // Slots are matched to categories by iteration order. That holds because
                // categories is filled in CATEGORIES order, with each index equal to its insertion
                // position.
                final Counters counters = slots[i++];
                final Category category = entry.getValue();
                // This takes the same monitor the synchronized record methods hold while they
                // fetch the current holder and write its slot, so a slot is never read halfway
                // through an update.
                synchronized (category) {
                    // A slot that no record touched during the period still gets levels, carried
                    // over from the nearest earlier flushed slot.
                    counters.flush();
                    // Stats is filled by position, not by name: starts lands in acquired, waits in
                    // started, maxQueueStamp in activeNow and outstandingStamp in maxQueue.
                    byCategory.put(entry.getKey(), new Stats(
                            counters.starts,
                            counters.waits,
                            counters.finishes,
                            counters.completions,
                            counters.rejects,
                            counters.rejectedAcquires,
                            counters.queuedStamp,
                            counters.maxQueueStamp,
                            counters.outstandingStamp,
                            counters.activeStamp,
                            counters.waitSum,
                            counters.waitTotalSum,
                            counters.waitCounter,
                            counters.latencyMax,
                            counters.latencySum,
                            counters.latencyCount));
                    // This total is the saturated sum of acquires for this period only.
                    // TaskTracker.snapshot instead reports the running submitted count.
                    total = addSaturated(total, counters.acquires);
                }
            }
            return new Report(total, Collections.unmodifiableMap(byCategory));
        }
    }

    /**
     * Counts for one category over one period plus the levels stamped at its last update. It has
     * no lock of its own and relies on the owning Category's monitor.
     */
    public static final class Counters {
        long acquires;
        long starts;
        long waits;
        long finishes;
        long completions;
        long rejects;
        long rejectedAcquires;
        long queuedStamp;
        long maxQueueStamp;
        long outstandingStamp;
        long activeStamp;
        long waitSum;
        long waitTotalSum;
        long waitCounter;
        long latencyMax;
        long latencySum;
        long latencyCount;
        /**
         * Link to the same category's slot in the previous holder, used only by flush; it is
         * dropped once this slot is flushed, so chains never grow past unflushed slots.
         */
        private Counters parent;
        /**
         * Once true, setSnapshot and flush do nothing, so the first levels written win for the
         * period.
         */
        private boolean flushed;

        public Counters(final Counters parent) {
            this.parent = parent;
        }

        // Takes the levels from the nearest flushed ancestor, or zeros if none.
        public void flush() {
            // Ancestors above the first flushed one are ignored. setSnapshot then drops parent, so
            // older holders are no longer reachable from this slot.
            if (flushed) return;
            long q = 0;
            long o = 0;
            long a = 0;
            Counters p = this;
            while (true) {
                // e.g. this slot points to an unflushed A, which points to a flushed B with
                // queuedStamp 4; the walk skips A and takes 4 from B.
                p = p.parent;
                if (p == null) {
                    break;
                }
                if (p.flushed) {
                    q = p.queuedStamp;
                    o = p.outstandingStamp;
                    a = p.activeStamp;
                    break;
                }
            }
            setSnapshot(q, o, a);
        }

        private Stats toStats() {
            return new Stats(starts, waits, finishes, completions, rejects, rejectedAcquires, queuedStamp, maxQueueStamp, outstandingStamp, activeStamp, waitSum, waitTotalSum, waitCounter, latencyMax, latencySum, latencyCount);
        }

        /**
         * Called by currentCounters with the live levels and by flush with inherited stamps;
         * whichever comes first sets the starting levels and drops the parent link.
         */
        public void setSnapshot(final long q, final long o, final long a) {
            if (flushed) return;
            // The period's peak starts at the carried-over queued level.
            maxQueueStamp = q;
            queuedStamp = q;
            outstandingStamp = o;
            activeStamp = a;
            flushed = true;
            parent = null;
        }
    }

    /**
     * Returns the current time in milliseconds as used throughout the tracker.
     */
    public interface Clock {
        long now();
    }

    private static long saturatingAdd(final long a, final long b) {
        // For non-negative inputs this caps at Long.MAX_VALUE instead of wrapping; e.g. MAX_VALUE
        // - 5 plus 10 gives MAX_VALUE.
        if (Long.MAX_VALUE - a < b) return Long.MAX_VALUE;
        return a + b;
    }

    /**
     * this is handed to each Category before construction finishes; Category only stores it, and
     * all.size() gives each new entry its insertion position as its index.
     */
    private TaskTracker(final Clock clock, final TaskScheduler scheduler) {
        this.clock = clock == null ? new UptimeClock() : clock;
        this.scheduler = scheduler;
        final LinkedHashMap<String, Category> all = new LinkedHashMap<>();
        for (final String cat : CATEGORIES) {
            // e.g. "core" gets index 0 and "kv" gets index 9, matching their positions in
            // CATEGORIES.
            all.put(cat, new Category(this, this.total, all.size()));
        }
        this.categories = Collections.unmodifiableMap(all);
    }

    /**
     * Each tracker built this way gets its own TaskScheduler.
     */
    private TaskTracker(final Clock clock) {
        this(clock, new TaskScheduler());
    }

    public static TaskTracker getInstance() {
        return INSTANCE;
    }

    /**
     * A submit is not counted as queued and gets no timer or active-set entry, and its start
     * latency is always recorded as 0.
     */
    public Request submit(final String category, final String label) {
        final long now = clock.now();
        return startRequestFlagged(category, label, now, now, false, true);
    }

    /**
     * e.g. now 1000 with a delay of 250 gives a planned start of 1250 and a task registered for
     * that time; a delay of 0 or less gets no task.
     */
    public Request schedule(final String category, final String label, final long delayMs) {
        final long now = clock.now();
        // A non-positive delay starts the request at once and counts it as queued. Otherwise the
        // planned time is now plus the delay, capped rather than overflowing.
        if (delayMs <= 0) return startRequest(category, label, now, now, true);
        return startRequest(category, label, now, saturatingAdd(now, delayMs), false);
    }

    public Request createRequest(final String category, final String label, final long preferredExecutionTime) {
        final long now = clock.now();
        // Negative times become 0. A time not after now gets no task; cancelIfSubmitted runs right
        // away instead.
        final long start = Math.max(0, preferredExecutionTime);
        final Request request = startRequest(category, label, now, start, false);
        // The check uses the raw argument, so e.g. now 1000 with preferred 900 stores 900,
        // registers no task because 900 is not after 1000, and counts the request finished right
        // away.
        if (preferredExecutionTime <= now) {
            // Unknown categories return the empty request, whose null tracker skips the finish
            // step.
            final TaskTracker tracker = request.tracker;
            if (tracker != null) cancelIfSubmitted(request);
        }
        return request;
    }

    public void setCapacity(int n) {
        // The capacity is clamped to 16..256; e.g. 10 becomes 16 and 1000 becomes 256.
        this.capacity = Math.max(16, Math.min(256, n));
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * Reports lifetime figures without rotating, though each toStats call may seed the current
     * period's slot with starting levels.
     */
    public Report snapshot() {
        final long now = clock.now();
        final LinkedHashMap<String, Stats> byCategory = new LinkedHashMap<>();
        for (final Map.Entry<String, Category> entry : categories.entrySet()) {
            byCategory.put(entry.getKey(), entry.getValue().toStats());
        }
        // This total counts every request accepted since creation, not per period.
        return new Report(submitted.get(), Collections.unmodifiableMap(byCategory));
    }

    /**
     * Returns null for unknown categories and uses zeros for every pool figure when pool is null;
     * threads is passed through unchanged.
     */
    public RequestStats.Sample poolStats(final String category, final ThreadPoolExecutor pool, final int threads) {
        final Category c = categories.get(category);
        if (c == null) return null;
        final long now = clock.now();
        final Stats s = c.toStats();
        // Stats and the request scan take the category monitor separately, so another transition
        // may land between them.
        final Category.Snapshot w = c.snapshot(now);
        final int corePoolSize = pool == null ? 0 : pool.getCorePoolSize();
        // For a ScheduledThreadPoolExecutor the reported maximum is its core pool size, not
        // getMaximumPoolSize.
        final int maxPool = pool == null ? 0 :
                pool instanceof java.util.concurrent.ScheduledThreadPoolExecutor ? corePoolSize :
                        pool.getMaximumPoolSize();
        final int activeCount = pool == null ? 0 : pool.getActiveCount();
        final int poolSize = pool == null ? 0 : pool.getPoolSize();
        final int backlog = pool == null ? 0 : pool.getQueue().size();
        return new RequestStats.Sample(
                corePoolSize,
                maxPool,
                activeCount,
                poolSize,
                backlog,
                threads,
                s.acquired,
                s.started,
                s.completedCount,
                s.finishedCount,
                s.rejectedCount,
                s.cancelledCount,
                s.queuedNow,
                s.activeNow,
                s.maxQueue,
                w.waitMax,
                w.count,
                w.waitSum,
                w.oldestName);
    }

    /**
     * Uses the same drain call that markStarted makes after every start, with the capacity current
     * at this moment.
     */
    public int availableSlots(final long now) {
        return scheduler.drain(now, capacity);
    }

    /**
     * The current sum of queued levels across all categories, not a count of requests ever seen.
     */
    public long getTotal() {
        return total.get();
    }

    public long currentTime() {
        return clock.now();
    }

    /**
     * This is the callback every ScheduledTask runs; it leads to cancelIfSubmitted, which does
     * nothing unless the request is still SUBMITTED.
     */
    public static void finishRequest(final TaskTracker tracker, final Request request) {
        tracker.completeRequest(request);
    }

    private Request startRequest(final String category, final String label, final long now, final long startTime, final boolean isStarted) {
        return startRequestFlagged(category, label, now, startTime, isStarted, false);
    }

    /**
     * Order matters here: the category counts the start before the Request exists, and the request
     * joins the active set before its task is registered, so a task that fires early finds the
     * request already counted.
     */
    private Request startRequestFlagged(final String category, final String label, final long now, final long startTime, final boolean isStarted, final boolean noTimeout) {
        final Category entry = categories.get(category);
        // Unknown categories get the shared empty request and are not counted in submitted.
        if (entry == null) return Request.empty();
        submitted.incrementAndGet();
        // This always counts an acquire, but counts a queued entry only when the request starts
        // immediately.
        entry.recordStart(isStarted, true);
        final Request request = new Request(this, category, label, now, startTime, isStarted, noTimeout);
        // Requests from submit skip the active set and the timer, so snapshot never sees them and
        // no task finishes them.
        if (!noTimeout) {
            entry.addActive(request);
            if (startTime > now) {
                // The lambda captures this request, so the task finishes exactly the request it
                // was created for.
                final ScheduledTask task = new ScheduledTask(category, label, nextId(), now, startTime,
                        () -> finishRequest(this, request));
                // If the scheduler refuses the task, pendingTask stays null and later transitions
                // have nothing to cancel.
                if (scheduler.add(task)) {
                    request.pendingTask = task;
                }
            }
        }
        return request;
    }

    private int getScheduledQueueSize() {
        return scheduler.getQueueSize();
    }

    private int getScheduledTaskCount() {
        return scheduler.size();
    }

    private long getNextDeadline() {
        return scheduler.nextDeadline();
    }

    /**
     * Swapping first and then reading the old holder yields counts for the period since the last
     * rotation, while the new holder inherits levels through its parent links.
     */
    private Report collectReport() {
        return rotateHolder().snapshot();
    }

    private void completeRequest(final Request request) {
        cancelIfSubmitted(request);
    }

    private int drainScheduled(final long now, final int capacity) {
        return scheduler.drain(now, capacity);
    }

    public static String[] getCategoryNames() {
        return CATEGORIES;
    }

    public static Clock getClock(final TaskTracker tracker) {
        return tracker.clock;
    }

    /**
     * Category.currentCounters reads the holder through this on every record, which is how writes
     * follow a rotation.
     */
    public static AtomicReference<StateHolder> getHolder(final TaskTracker tracker) {
        return tracker.holder;
    }

    public static TaskScheduler getScheduler(final TaskTracker tracker) {
        return tracker.scheduler;
    }

    /**
     * Public wrapper so Category and StateHolder share one capped addition.
     */
    public static long addSaturated(final long a, final long b) {
        return saturatingAdd(a, b);
    }

    public static Map<String, Category> getCategories(final TaskTracker tracker) {
        return tracker.categories;
    }

    // Returns a non-negative id, resetting the counter once it overflows.
    private int nextId() {
        while (true) {
            int id = nextId.getAndIncrement();
            if (id >= 0) return id;
            // Only the thread whose value directly precedes the counter resets it. E.g. after
            // Integer.MIN_VALUE is taken the counter holds MIN_VALUE + 1, the CAS sets it to 0,
            // and the loop then returns 0.
            final int expected = id + 1;
            nextId.compareAndSet(expected, 0);
        }
    }

    // Swaps in a fresh holder chained to the current one and returns the previous holder.
    public StateHolder rotateHolder() {
        while (true) {
            final StateHolder current = holder.get();
            final StateHolder proposed = new StateHolder(this, current);
            // The inner loop retries only while no other rotation has replaced current. Once one
            // has, the outer loop rebuilds proposed on top of the new holder, so every holder
            // chains to its immediate predecessor.
            do {
                if (holder.compareAndSet(current, proposed)) {
                    return current;
                }
            } while (holder.get() == current);
        }
    }

    /**
     * This runs when a scheduled task's time arrives, or at once from createRequest. It counts the
     * request as finished and queued, then sets completed and started so the next transition hands
     * both counts back through its getAndSet(false) calls.
     */
    private void cancelIfSubmitted(final Request request) {
        // e.g. a request already started, cancelled or rejected returns here, so a timer firing
        // late changes nothing.
        if (request.state.get() != State.SUBMITTED) return;
        final Category cat = categories.get(request.categoryName.get());
        if (cat != null) {
            // Raises outstanding and queued before the flags are set, so the owed counts exist
            // before any transition can release them.
            cat.recordFinish();
            request.completed.set(true);
            request.started.set(true);
            // The request may have left SUBMITTED between the first check and the flag writes. In
            // that case the transition may already have read both flags as false, so recordAcquire
            // releases them here instead. Because getAndSet is used, each flag is released exactly
            // once, whichever side gets it.
            if (request.state.get() != State.SUBMITTED) {
                cat.recordAcquire(request.started.getAndSet(false), request.completed.getAndSet(false));
            }
        }
    }

    /**
     * Default clock for the shared instance, also used when a null clock is passed to the
     * constructor.
     */
    public static final class UptimeClock implements Clock {
        private UptimeClock() {
        }

        @Override
        public long now() {
            // SystemClock works only on Android; elsewhere the call throws. Catching Throwable
            // also covers a missing class, and the fallback gives monotonic milliseconds.
            try {
                return android.os.SystemClock.uptimeMillis();
            } catch (final Throwable ignored) {
                // e.g. 2_500_000_000 nanoseconds gives 2500 milliseconds; the value is in the same
                // unit as uptimeMillis but not on the same scale.
                return System.nanoTime() / 1_000_000;
            }
        }
    }
}
