/*
 * Collects ANR payloads submitted from many threads and turns them into records kept in a
 * fixed-size ring buffer, dropping the oldest record when the ring is full and dropping records
 * older than the expiry window. Producers call submit, which reserves a slot in the active
 * counter, borrows an Entry from a bounded pool and queues it on pending. The synchronized drain
 * converts pending entries into records, returns each entry to the pool, prunes expired records
 * and publishes a new immutable Snapshot. Readers use that volatile snapshot, or snapshotAt to
 * filter it by time, without locking. setCapacity and setExpiry take the same monitor as drain.
 */
package com.anythink.core.common.monitor.anr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class BufferCache {

    /**
     * One value bounds both the ring of records and the pool of entries, so at most this many
     * payloads wait in pending at once.
     */
    public static final int DEFAULT_CAPACITY = 100;
    public static final long DEFAULT_EXPIRY_MS = 60000L;

    /**
     * Starts as an empty snapshot so the getters work before the first drain; rebuildSnapshot
     * replaces it whole rather than mutating it.
     */
    private volatile Snapshot snapshot = new Snapshot(Collections.<AnrRecord>emptyList(), 0L, 0L, 0);

    private volatile long expiryMillis = DEFAULT_EXPIRY_MS;

    // MPSC queue + bounded entry pool: producers borrow one entry and publish it.
    private final ConcurrentLinkedQueue<Entry> pending = new ConcurrentLinkedQueue<Entry>();
    /**
     * Counts entries borrowed from the pool and not yet given back by drain; submit reserves with
     * a CAS before polling the pool, and release undoes it.
     */
    private final AtomicInteger active = new AtomicInteger();
    /**
     * Counts every payload that was dropped or overwritten before reaching the ring; snapshots
     * copy its value at build time.
     */
    private final AtomicLong rejected = new AtomicLong();

    private volatile int capacity = DEFAULT_CAPACITY;
    private AnrRecord[] slots = new AnrRecord[capacity];
    /**
     * Ring state guarded by the monitor: head is the oldest slot, the next free slot is (head +
     * count) % capacity, totalSize sums payloadSize, and evictions counts records pushed out by a
     * full ring.
     */
    private int head;    private int count;    private int totalSize;    private long evictions;
    private ArrayBlockingQueue<Entry> pool;

    // ------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------

    public static final class Entry {
        /**
         * Null while the entry sits idle in the pool; submit sets it and drain clears it after
         * conversion.
         */
        AnrPayloadBuilder payload;

        private Entry() {
        }
    }

    /**
     * Pre-fills the pool with one entry per unit of capacity, so submit reuses entries and never
     * allocates.
     */
    public BufferCache() {
        pool = new ArrayBlockingQueue<Entry>(capacity);
        for (int i = 0; i < capacity; i++) {
            pool.offer(new Entry());
        }
    }

    // ------------------------------------------------------------------
    // Producer submit  (MPSC fixed entry pool)
    // ------------------------------------------------------------------

    /**
     * Submit a payload from any producer thread.
     *
     * <p>This method does not modify the backing array. It borrows a bounded
     * entry when parallelism allows and publishes it to MPSC pending; at capacity
     * it reuses the oldest pending entry instead. Every dropped payload
     * increments rejected.
     */
    public final void submit(AnrPayloadBuilder payload) {
        if (payload == null) {
            rejected.incrementAndGet();
            return;
        }
        for (;;) {
            int cur = active.get();
            boolean reserved;
            Entry e;
            // On a lost CAS the loop retries. With capacity 100 and active at 99, one thread moves
            // active to 100, and the others then take the overwrite branch.
            if (cur < capacity) {
                if (!active.compareAndSet(cur, cur + 1)) {
                    continue;
                }
                reserved = true;
                e = pool.poll();
                // The reservation succeeded but no idle entry was available, so the reservation is
                // undone and the payload counts as rejected.
                if (e == null) {
                    release();
                    rejected.incrementAndGet();
                    return;
                }
            } else {
                // At capacity: take the oldest pending entry and replace its payload.
                reserved = false;
                // The overwrite branch keeps active unchanged because the entry is already
                // counted. The payload it held is lost and counted, and the re-offer puts the
                // entry at the tail of pending. If drain has already emptied pending, the new
                // payload is dropped instead.
                e = pending.poll();
                rejected.incrementAndGet();
                if (e == null) {
                    return;
                }
            }
            boolean accepted;
            e.payload = payload;
            try {
                accepted = pending.offer(e);
            } catch (Throwable ex) {
                e.payload = null;
                pool.offer(e);
                if (reserved) {
                    release();
                }
                rejected.incrementAndGet();
                throw ex;
            }
            if (!accepted) {
                e.payload = null;
                pool.offer(e);
                if (reserved) {
                    release();
                }
                rejected.incrementAndGet();
            }
            return;
        }
    }

    /**
     * Runs the same reservation loop as submit but only reports whether a slot was taken.
     */
    private boolean tryAcquire() {
        for (;;) {
            int cur = active.get();
            if (cur >= capacity) {
                return false;
            }
            if (active.compareAndSet(cur, cur + 1)) {
                return true;
            }
        }
    }

    /**
     * Drain every pending entry and prune expired records.
     */
    public final void drainAllExpired(long nowMillis) {
        // Integer.MAX_VALUE means draining continues until pending is empty.
        drain(nowMillis, Integer.MAX_VALUE);
    }

    // ------------------------------------------------------------------
    // Consumer: drain pending -> ring buffer, evict expired, evict oldest if needed
    // ------------------------------------------------------------------

    /**
     * Drain up to {@code maxItems} pending entries. This method prunes expired
     * records even when {@code maxItems} is zero.
     *
     * @return number of pending entries consumed
     */
    public final synchronized int drain(long nowMillis, int maxItems) {
        int drained = 0;
        // A negative maxItems counts as zero, so only the expiry pass runs.
        int target = Math.max(0, maxItems);
        try {
            while (drained < target) {
                Entry e = pending.poll();
                if (e == null) {
                    break;
                }
                try {
                    AnrPayloadBuilder p = e.payload;
                    if (p != null) {
                        AnrRecord rec = new AnrRecord(p);
                        // Evicts from the head until there is room. With capacity 3, head 1 and
                        // count 3, slot 1 is cleared, head becomes 2 and count 2, and the new
                        // record lands in slot (2 + 2) % 3 = 1.
                        while (count == capacity) {
                            if (count == 0) {
                                // Defensive: capacity >= 1 makes this unreachable.
                                break;
                            }
                            AnrRecord evicted = slots[head];
                            slots[head] = null;
                            head = (head + 1) % capacity;
                            count--;
                            if (evicted != null) {
                                totalSize -= evicted.payloadSize;
                            }
                            evictions++;
                        }
                        int tail = (head + count) % capacity;
                        slots[tail] = rec;
                        count++;
                        totalSize += rec.payloadSize;
                    }
                } finally {
                    // The finally block returns the entry to the pool and releases its reservation
                    // even if building the AnrRecord throws, which keeps active and the pool in
                    // step.
                    e.payload = null;
                    pool.offer(e);
                    release();
                }
                drained++;
            }
            // Compact expired records in place.
            int write = 0;
            int recalc = 0;
            for (int i = 0; i < count; i++) {
                int idx = (head + i) % capacity;
                AnrRecord r = slots[idx];
                slots[idx] = null;
                if (r == null) {
                    continue;
                }
                long age = nowMillis - r.endTime;
                if (nowMillis >= r.endTime && age > expiryMillis) {
                    continue;
                }
                slots[(head + write) % capacity] = r;
                write++;
                recalc += r.payloadSize;
            }
            count = write;
            totalSize = recalc;
            return drained;
        } finally {
            // Publishing in finally means readers see the ring as it was left, even when drain
            // throws.
            rebuildSnapshot();
        }
    }

    /**
     * Reads from the published snapshot, so the value reflects the last drain or capacity change
     * rather than the live counter.
     */
    public final long getEvictions() {
        return snapshot.getEvictions();
    }

    private int getSnapshotSize() {
        return snapshot.size();
    }

    private int getSnapshotTotalSize() {
        return snapshot.getTotalSize();
    }

    private long getRejected() {
        return rejected.get();
    }

    public final int getActiveCount() {
        return active.get();
    }

    /**
     * Floors at zero, so extra releases never push active negative.
     */
    private void release() {
        for (;;) {
            int cur = active.get();
            if (active.compareAndSet(cur, Math.max(0, cur - 1))) {
                return;
            }
        }
    }

    // ------------------------------------------------------------------
    // Snapshot support
    // ------------------------------------------------------------------

    private void rebuildSnapshot() {
        // Copies the live records oldest first and is always called while holding the monitor,
        // from drain and setCapacity.
        ArrayList<AnrRecord> list = new ArrayList<AnrRecord>(count);
        int sum = 0;
        for (int i = 0; i < count; i++) {
            int idx = (head + i) % capacity;
            AnrRecord rec = slots[idx];
            if (rec != null) {
                list.add(rec);
                sum += rec.payloadSize;
            }
        }
        snapshot = new Snapshot(list, evictions, rejected.get(), sum);
    }

    /**
     * Take a read snapshot filtered by an explicit now timestamp.
     *
     * The TTL boundary is inclusive: age == expiryMillis is visible and age > expiryMillis is hidden.
     * The returned snapshot is immutable.
     */
    public final Snapshot snapshotAt(long nowMillis) {
        // Reads the volatile snapshot once and filters it by the same expiry rule as drain,
        // without locking.
        Snapshot source = snapshot;
        long rejectedNow = rejected.get();
        ArrayList<AnrRecord> list = new ArrayList<AnrRecord>(source.size());
        int sum = 0;
        for (AnrRecord rec : source.getItems()) {
            long age = nowMillis - rec.endTime;
            if (nowMillis >= rec.endTime && age > expiryMillis) {
                continue;
            }
            list.add(rec);
            sum += rec.payloadSize;
        }
        // When nothing was filtered out and rejected has not changed, the existing snapshot is
        // returned instead of a copy.
        if (list.size() == source.size() && sum == source.getTotalSize() && rejectedNow == source.getRejected()) {
            return source;
        }
        return new Snapshot(list, source.getEvictions(), rejectedNow, sum);
    }

    // ------------------------------------------------------------------
    // Capacity & expiry mutators (locked)
    // ------------------------------------------------------------------

    public final int getCapacity() {
        return capacity;
    }

    /**
     * Change capacity. If shrinking, only the newest records that fit are kept.
     */
    public final synchronized void setCapacity(int newCapacity) {
        // Capacity is at least 1, so the modulo arithmetic on the ring always stays defined.
        int cap = Math.max(1, newCapacity);
        if (cap == capacity) {
            return;
        }
        // Keeps the newest records by skipping the oldest ones. With count 5 and new capacity 3,
        // skip is 2, and logical positions 2 through 4 go into newSlots[0..2].
        int keep = Math.min(count, cap);
        AnrRecord[] newSlots = new AnrRecord[cap];
        int skip = count - keep;
        for (int i = 0; i < keep; i++) {
            newSlots[i] = slots[(head + skip + i) % capacity];
        }
        head = 0;
        count = keep;
        slots = newSlots;
        capacity = cap;
        ArrayBlockingQueue<Entry> newPool = new ArrayBlockingQueue<Entry>(cap);
        Entry e;
        while ((e = pool.poll()) != null && newPool.offer(e)) {
            // Move idle entries into the new pool.
        }
        // Tops the pool up until idle entries plus borrowed entries equal the new capacity.
        // Borrowed entries return to whichever pool is current when drain frees them.
        while (newPool.size() + active.get() < cap) {
            newPool.offer(new Entry());
        }
        pool = newPool;
        rebuildSnapshot();
    }

    public final synchronized void setExpiry(long expiryMillis) {
        // An expiry below 1 ms is raised to 1 ms.
        this.expiryMillis = Math.max(1L, expiryMillis);
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    private void insert(AnrRecord rec) {
        // Follows the same evict-then-append steps that drain performs inline.
        while (count == capacity) {
            if (count == 0) {
                return; // Defensive: capacity >= 1 makes this unreachable.
            }
            AnrRecord evicted = slots[head];
            slots[head] = null;
            head = (head + 1) % capacity;
            count--;
            if (evicted != null) {
                totalSize -= evicted.payloadSize;
            }
            evictions++;
        }
        int tail = (head + count) % capacity;
        slots[tail] = rec;
        count++;
        totalSize += rec.payloadSize;
    }

    private void evictOldest() {
        if (count == 0) {
            return;
        }
        AnrRecord evicted = slots[head];
        slots[head] = null;
        head = (head + 1) % capacity;
        count--;
        if (evicted != null) {
            totalSize -= evicted.payloadSize;
        }
        evictions++;
    }

    /**
     * Compacts the ring with the same rule as drain: drop only when now is at or past endTime and
     * age exceeds expiryMillis.
     */
    private void evictExpired(long nowMillis) {
        int write = 0;
        int recalc = 0;
        for (int i = 0; i < count; i++) {
            int idx = (head + i) % capacity;
            AnrRecord r = slots[idx];
            slots[idx] = null;
            if (r == null) {
                continue;
            }
            long age = nowMillis - r.endTime;
            if (nowMillis >= r.endTime && age > expiryMillis) {
                continue;
            }
            slots[(head + write) % capacity] = r;
            write++;
            recalc += r.payloadSize;
        }
        count = write;
        totalSize = recalc;
    }

    /**
     * Immutable snapshot of the buffered records, oldest first.
     */
    public static final class Snapshot {
        private final List<AnrRecord> items;
        private final long evictions;
        private final long rejected;
        private final int totalSize;

        public Snapshot(List<AnrRecord> items, long evictions, long rejected, int totalSize) {
            // The copy wrapped as unmodifiable keeps later changes to the caller's list from
            // showing through the snapshot.
            this.items = Collections.unmodifiableList(new ArrayList<AnrRecord>(items));
            this.evictions = evictions;
            this.rejected = rejected;
            this.totalSize = totalSize;
        }

        public final List<AnrRecord> getItems() {
            return items;
        }

        public final int size() {
            return items.size();
        }
        
        
        public final long getEvictions() {
            return evictions;
        }

        private long getRejected() {
            return rejected;
        }

        private int getTotalSize() {
            return totalSize;
        }
    }
}
