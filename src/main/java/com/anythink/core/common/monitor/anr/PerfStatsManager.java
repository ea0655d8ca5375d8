/*
 * Gathers one period of performance counters: main-thread message events, process CPU and heap
 * readings, system memory state, and per-module thread-pool statistics for a fixed set of module
 * names. All live state sits in a single PerfCounters object referenced by the manager, and each
 * public method is synchronized on the manager. recordSample and recordResult feed readings in,
 * while addEvents and setCounts adjust totals. collect merges a TaskTracker report and then calls
 * buildSnapshotInRange, which swaps in a fresh PerfCounters and converts the old one into a
 * PerfSnapshot. Running sums go through saturatingAdd, so they clamp instead of wrapping.
 */
package com.anythink.core.common.monitor.anr;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PerfStatsManager {
    /**
     * The state of one collection period. It holds main-thread message tallies, event and task
     * totals, three externally set counts, one AggregateStats for CPU and memory, and a map of
     * per-module ItemStats.
     */
    public static final class PerfCounters {
        /**
         * Counts finished non-idle messages only. jankCount and anrCount count subsets of these,
         * so each is at most messageCount.
         */
        int messageCount;
        int jankCount;
        int anrCount;
        int idleCount;
        /**
         * Covers idle and non-idle events alike, so an idle event with a long cost also raises it.
         */
        long maxCostTime;
        /**
         * eventTotal and taskTotal only grow, through saturating adds of non-negative amounts.
         * collect feeds report.total into taskTotal.
         */
        long eventTotal;
        long taskTotal;
        /**
         * The three counts are replaced, not summed, by setCounts, which clamps negative input to
         * zero.
         */
        int firstCount;
        int secondCount;
        int thirdCount;
        final AggregateStats aggregate;
        /**
         * Insertion-ordered, so snapshotItems lists modules in the order they were first seen.
         * Entries are added only by getOrCreateItem, which admits only names passing
         * isKnownModule.
         */
        final LinkedHashMap<String, ItemStats> items;

        private PerfCounters() {
            this.aggregate = new AggregateStats((byte) 0);
            this.items = new LinkedHashMap<>();
        }

        /**
         * Folds one RequestStats reading into the aggregate and the module items using the same
         * rules as the public recordResult. It has no null check, so the caller must pass a
         * non-null reading.
         */
        private void recordResult(RequestStats requestStats) {
            AggregateStats aggregate = this.aggregate;
            aggregate.sampleCount++;
            if (requestStats.hasCpu) {
                long cpuTime = requestStats.cpuTime;
                long elapsedTime = requestStats.elapsedTime;
                int cpuCores = requestStats.cpuCores;
                // Usage is a per-core percentage of the sample's elapsed time. For example,
                // cpuTime 500, elapsedTime 1000 and 4 cores give 500*100/1000/4 = 12.5. Zero
                // elapsed time or a non-positive core count yields 0 instead of dividing by zero.
                double usage = (elapsedTime == 0 || cpuCores <= 0) ? 0.0 : cpuTime * 100.0 / elapsedTime / cpuCores;
                aggregate.cpuTimeSum += cpuTime;
                aggregate.elapsedSum += elapsedTime;
                // The core count is overwritten by each CPU sample, so the snapshot's overall
                // usage divides by the most recent count.
                aggregate.cpuCores = cpuCores;
                aggregate.cpuSamples++;
                aggregate.maxCpuUsage = Math.max(aggregate.maxCpuUsage, usage);
                aggregate.lastCpuUsage = usage;
            }
            if (requestStats.hasMemory) {
                aggregate.memorySamples++;
                aggregate.usedMemorySum = PerfStatsManager.safeAdd(aggregate.usedMemorySum, requestStats.usedMemory);
                aggregate.maxUsedMemory = Math.max(aggregate.maxUsedMemory, requestStats.usedMemory);
                long maxMemory = requestStats.maxMemory;
                aggregate.maxMemory = maxMemory;
                double usage;
                // A maxMemory of zero or below gives 0% usage rather than a division by zero.
                if (maxMemory > 0L) {
                    usage = requestStats.usedMemory * 100.0 / maxMemory;
                } else {
                    usage = 0.0;
                }
                aggregate.memoryUsageSum += usage;
                aggregate.maxMemoryUsage = Math.max(aggregate.maxMemoryUsage, usage);
                aggregate.lastMemoryUsage = usage;
            }
            if (requestStats.hasSystemMemory) {
                long timestamp = requestStats.timestamp;
                aggregate.systemSamples++;
                aggregate.availMemorySum = PerfStatsManager.safeAdd(aggregate.availMemorySum, requestStats.availMemory);
                // minAvailMemory starts at Long.MAX_VALUE, so the first system sample always
                // replaces it.
                aggregate.minAvailMemory = Math.min(aggregate.minAvailMemory, requestStats.availMemory);
                aggregate.lastAvailMemory = requestStats.availMemory;
                aggregate.totalMemory = requestStats.totalMemory;
                aggregate.memoryThreshold = requestStats.memoryThreshold;
                boolean lowMemory = requestStats.lowMemory;
                boolean wasLowMemory = aggregate.lowMemory;
                // Only transitions matter here. Entering low memory counts once and stamps the
                // start time, and staying in it changes nothing. Leaving adds the elapsed time,
                // with negatives clamped to zero, to the total duration.
                if (lowMemory) {
                    if (!wasLowMemory) {
                        aggregate.lowMemory = true;
                        aggregate.lowMemoryCount++;
                        aggregate.lowMemoryStart = timestamp;
                    }
                } else if (wasLowMemory) {
                    aggregate.lowMemoryDuration = PerfStatsManager.safeAdd(aggregate.lowMemoryDuration, Math.max(0L, timestamp - aggregate.lowMemoryStart));
                    aggregate.lowMemory = false;
                }
                aggregate.lastSystemTimestamp = timestamp;
            }
            for (Map.Entry<String, RequestStats.Sample> entry : requestStats.items().entrySet()) {
                // Names outside the known module set yield null, and their samples are dropped.
                ItemStats itemStats = getOrCreateItem(entry.getKey());
                if (itemStats != null) {
                    RequestStats.Sample sample = entry.getValue();
                    long timestamp = requestStats.timestamp;
                    itemStats.threadCount = sample.threadCount;
                    itemStats.activeCount = sample.activeCount;
                    itemStats.coreSize = sample.coreSize;
                    itemStats.maxSize = sample.maxSize;
                    itemStats.queueCapacity = sample.queueCapacity;
                    itemStats.threadPriority = sample.threadPriority;
                    // Gauges such as threadCount always follow the latest sample. The cumulative
                    // counters are copied only until setKeyValues or setItemValues has marked the
                    // item overridden.
                    if (!itemStats.overridden) {
                        itemStats.submittedCount = sample.submittedCount;
                        itemStats.rejectedCount = sample.rejectedCount;
                        itemStats.completedCount = sample.completedCount;
                        itemStats.failedCount = sample.failedCount;
                        itemStats.cancelledCount = sample.cancelledCount;
                        itemStats.timeoutCount = sample.timeoutCount;
                    }
                    long pending = itemStats.pendingCount = sample.pendingCount;
                    itemStats.peakPending = Math.max(itemStats.peakPending, Math.max(pending, sample.peakPending));
                    itemStats.runningCount = sample.runningCount;
                    // Each sample that reports stalled tasks adds its own stallDuration and bumps
                    // stallCount. A stall seen in three consecutive samples therefore counts three
                    // times.
                    if (sample.stalledTasks > 0) {
                        itemStats.stalled = true;
                        long stall = itemStats.currentStall = sample.stallDuration;
                        itemStats.maxStall = Math.max(itemStats.maxStall, stall);
                        itemStats.totalStall = PerfStatsManager.safeAdd(itemStats.totalStall, itemStats.currentStall);
                        itemStats.stallCount += 1L;
                    } else {
                        itemStats.stalled = false;
                        itemStats.currentStall = 0L;
                    }
                    String tag = sample.delayTag;
                    if (tag == null) {
                        tag = "";
                    }
                    // A null tag is treated as empty. A sample counts as delayed when its delay is
                    // positive or it carries a tag, so a tag with a zero delay still sets delayed.
                    if (sample.delay <= 0L && tag.length() <= 0) {
                        itemStats.delayed = false;
                        itemStats.lastDelay = 0L;
                        itemStats.lastDelayTag = "";
                    } else {
                        itemStats.delayed = true;
                        long delay = sample.delay;
                        itemStats.lastDelay = delay;
                        itemStats.lastDelayTag = tag;
                        // Because the comparison is >=, a tie moves maxDelayTag to the newest tag.
                        if (delay >= itemStats.maxDelay) {
                            itemStats.maxDelay = delay;
                            itemStats.maxDelayTag = tag;
                        }
                    }
                    boolean started = itemStats.started;
                    long currentPending = sample.pendingCount;
                    // The first sample sets the baseline for pending growth. After that, each rise
                    // over the previous pending count adds the time since the previous sample to
                    // growthDuration, and any non-rise resets it to zero. With pending 2 at t=0, 5
                    // at t=100 and 7 at t=250, growthDuration becomes 100 and then 250. A later 6
                    // resets it, while maxGrowthDuration keeps 250.
                    if (!started) {
                        itemStats.initialPending = currentPending;
                        itemStats.started = true;
                    } else if (currentPending > itemStats.lastPending) {
                        long growth = itemStats.growthDuration = PerfStatsManager.safeAdd(itemStats.growthDuration, Math.max(0L, timestamp - itemStats.lastTimestamp));
                        itemStats.maxGrowthDuration = Math.max(itemStats.maxGrowthDuration, growth);
                    } else {
                        itemStats.growthDuration = 0L;
                    }
                    // These are stored after the comparison above so that the next sample compares
                    // against this one.
                    itemStats.lastPending = sample.pendingCount;
                    itemStats.lastTimestamp = timestamp;
                }
            }
        }

        public PerfCounters(byte unused) {
            this();
        }

        /**
         * Counts an event as idle or as a message. Unlike the public recordSample, it checks
         * neither null nor the finished flag.
         */
        private void recordSample(MainThreadEvent mainThreadEvent) {
            if (mainThreadEvent.idle) {
                this.idleCount++;
                this.maxCostTime = Math.max(this.maxCostTime, mainThreadEvent.costTime);
                return;
            }
            this.messageCount++;
            if (mainThreadEvent.jank) {
                this.jankCount++;
            }
            if (mainThreadEvent.anr) {
                this.anrCount++;
            }
            this.maxCostTime = Math.max(this.maxCostTime, mainThreadEvent.costTime);
        }

        /**
         * Returns null for any name outside the fixed module set. Otherwise it creates the entry
         * on first use and returns the same instance on every later call with that key.
         */
        public final ItemStats getOrCreateItem(String key) {
            if (!PerfStatsManager.isKnownModule(key)) {
                return null;
            }
            ItemStats itemStats = this.items.get(key);
            if (itemStats != null) {
                return itemStats;
            }
            ItemStats created = new ItemStats((byte) 0);
            this.items.put(key, created);
            return created;
        }

        /**
         * Builds a new map in the items' insertion order, with one PerfSnapshot.Item per module.
         * The pending growth value is pendingCount minus initialPending once started, else 0. An
         * initial 3 and a current 8 give 5, and a queue that shrank from 3 to 1 gives -2.
         */
        public final Map<String, PerfSnapshot.Item> snapshotItems() {
            Map<String, PerfSnapshot.Item> map = new LinkedHashMap<>();
            for (Map.Entry<String, ItemStats> entry : this.items.entrySet()) {
                String key = entry.getKey();
                ItemStats value = entry.getValue();
                long pending;
                PerfSnapshot.Item snapshot = new PerfSnapshot.Item(value.submittedCount, value.rejectedCount, value.completedCount,
                        value.failedCount, value.cancelledCount, value.timeoutCount, pending = value.pendingCount, value.peakPending,
                        value.runningCount, value.threadCount, value.activeCount, value.coreSize, value.maxSize, value.queueCapacity,
                        value.threadPriority, value.totalWaitTime, value.maxWaitTime, value.totalRunTime, value.maxRunTime,
                        value.slowTaskCount, value.longWaitCount, value.currentStall, value.stalled, value.maxStall, value.totalStall,
                        value.stallCount, value.lastDelay, value.delayed, value.maxDelay, value.lastDelayTag, value.maxDelayTag,
                        value.started ? pending - value.initialPending : 0L, value.maxGrowthDuration);
                map.put(key, snapshot);
            }
            return map;
        }
    }

    /**
     * The state of one module's thread pool. It mixes gauges overwritten by every sample,
     * cumulative counters that are either sampled or set explicitly, and derived stall, delay and
     * pending-growth tracking.
     */
    public static final class ItemStats {
        long stallCount;
        long lastDelay;
        boolean delayed;
        long maxDelay;
        boolean started;
        long initialPending;
        long lastPending;
        long lastTimestamp;
        long growthDuration;
        long maxGrowthDuration;
        long submittedCount;
        long rejectedCount;
        long completedCount;
        long failedCount;
        long cancelledCount;
        long timeoutCount;
        long pendingCount;
        long peakPending;
        long runningCount;
        int threadCount;
        int activeCount;
        int coreSize;
        int maxSize;
        int queueCapacity;
        long totalWaitTime;
        long maxWaitTime;
        long totalRunTime;
        long maxRunTime;
        long slowTaskCount;
        long longWaitCount;
        // Set once explicit values were supplied; sampled counters no longer overwrite them.
        boolean overridden;
        long currentStall;
        boolean stalled;
        long maxStall;
        long totalStall;
        /**
         * Priority is -1 until the first sample arrives. Both tags start empty rather than null,
         * so snapshots never carry a null tag.
         */
        int threadPriority = -1;
        String lastDelayTag = "";
        String maxDelayTag = "";

        private ItemStats() {
        }

        /**
         * Applies one module sample with the same rules as the per-item loop in recordResult,
         * taking the reading's timestamp as a parameter. The growth tracking depends on timestamps
         * arriving in order, since a backwards step is clamped to zero.
         */
        private void applyItemResult(RequestStats.Sample sample, long timestamp) {
            this.threadCount = sample.threadCount;
            this.activeCount = sample.activeCount;
            this.coreSize = sample.coreSize;
            this.maxSize = sample.maxSize;
            this.queueCapacity = sample.queueCapacity;
            this.threadPriority = sample.threadPriority;
            if (!this.overridden) {
                this.submittedCount = sample.submittedCount;
                this.rejectedCount = sample.rejectedCount;
                this.completedCount = sample.completedCount;
                this.failedCount = sample.failedCount;
                this.cancelledCount = sample.cancelledCount;
                this.timeoutCount = sample.timeoutCount;
            }
            long pending = this.pendingCount = sample.pendingCount;
            this.peakPending = Math.max(this.peakPending, Math.max(pending, sample.peakPending));
            this.runningCount = sample.runningCount;
            if (sample.stalledTasks > 0) {
                this.stalled = true;
                long stall = this.currentStall = sample.stallDuration;
                this.maxStall = Math.max(this.maxStall, stall);
                this.totalStall = PerfStatsManager.safeAdd(this.totalStall, this.currentStall);
                this.stallCount += 1L;
            } else {
                this.stalled = false;
                this.currentStall = 0L;
            }
            String tag = sample.delayTag;
            if (tag == null) {
                tag = "";
            }
            if (sample.delay <= 0L && tag.length() <= 0) {
                this.delayed = false;
                this.lastDelay = 0L;
                this.lastDelayTag = "";
            } else {
                this.delayed = true;
                long delay = sample.delay;
                this.lastDelay = delay;
                this.lastDelayTag = tag;
                if (delay >= this.maxDelay) {
                    this.maxDelay = delay;
                    this.maxDelayTag = tag;
                }
            }
            boolean wasStarted = this.started;
            long currentPending = sample.pendingCount;
            if (!wasStarted) {
                this.initialPending = currentPending;
                this.started = true;
            } else if (currentPending > this.lastPending) {
                long growth = this.growthDuration = PerfStatsManager.safeAdd(this.growthDuration, Math.max(0L, timestamp - this.lastTimestamp));
                this.maxGrowthDuration = Math.max(this.maxGrowthDuration, growth);
            } else {
                this.growthDuration = 0L;
            }
            this.lastPending = sample.pendingCount;
            this.lastTimestamp = timestamp;
        }

        public ItemStats(byte unused) {
            this();
        }

        /**
         * Adds counter deltas, with negative deltas ignored by safeAdd. Pending is replaced,
         * clamped at zero, and can only raise the peak. It does not set overridden, so the next
         * sampled result can overwrite these counters.
         */
        private void addItemValues(long submitted, long rejected, long completed, long failed, long cancelled, long timedOut, long pending) {
            this.submittedCount = PerfStatsManager.safeAdd(this.submittedCount, submitted);
            this.rejectedCount = PerfStatsManager.safeAdd(this.rejectedCount, rejected);
            this.completedCount = PerfStatsManager.safeAdd(this.completedCount, completed);
            this.failedCount = PerfStatsManager.safeAdd(this.failedCount, failed);
            this.cancelledCount = PerfStatsManager.safeAdd(this.cancelledCount, cancelled);
            this.timeoutCount = PerfStatsManager.safeAdd(this.timeoutCount, timedOut);
            this.pendingCount = Math.max(0, pending);
            this.peakPending = Math.max(this.peakPending, this.pendingCount);
        }

        /**
         * Replaces every counter with the given value clamped to zero or above and marks the item
         * overridden, so later samples stop overwriting the cumulative counters. peakPending is
         * replaced rather than maxed, so it can go down.
         */
        private void setItemValues(long submitted, long rejected, long completed, long failed, long cancelled, long timedOut, long pending, long peak, long running, long waitTotal, long waitMax, long runTotal, long runMax, long slowTasks, long longWaits) {
            this.overridden = true;
            this.submittedCount = Math.max(0, submitted);
            this.rejectedCount = Math.max(0, rejected);
            this.completedCount = Math.max(0, completed);
            this.failedCount = Math.max(0, failed);
            this.cancelledCount = Math.max(0, cancelled);
            this.timeoutCount = Math.max(0, timedOut);
            this.pendingCount = Math.max(0, pending);
            this.peakPending = Math.max(0, peak);
            this.runningCount = Math.max(0, running);
            this.totalWaitTime = Math.max(0, waitTotal);
            this.maxWaitTime = Math.max(0, waitMax);
            this.totalRunTime = Math.max(0, runTotal);
            this.maxRunTime = Math.max(0, runMax);
            this.slowTaskCount = Math.max(0, slowTasks);
            this.longWaitCount = Math.max(0, longWaits);
        }

        /**
         * Converts this item the same way snapshotItems does, including the started-gated pending
         * growth.
         */
        private PerfSnapshot.Item toSnapshot() {
            long pending;
            return new PerfSnapshot.Item(this.submittedCount, this.rejectedCount, this.completedCount, this.failedCount, this.cancelledCount, this.timeoutCount, pending = this.pendingCount, this.peakPending, this.runningCount, this.threadCount, this.activeCount, this.coreSize, this.maxSize, this.queueCapacity, this.threadPriority, this.totalWaitTime, this.maxWaitTime, this.totalRunTime, this.maxRunTime, this.slowTaskCount, this.longWaitCount, this.currentStall, this.stalled, this.maxStall, this.totalStall, this.stallCount, this.lastDelay, this.delayed, this.maxDelay, this.lastDelayTag, this.maxDelayTag, this.started ? pending - this.initialPending : 0L, this.maxGrowthDuration);
        }
    }

    /**
     * Running sums, maxima and latest values for CPU, heap and system memory. Averages are
     * computed only when a snapshot is taken, each dividing by its own sample count.
     */
    public static final class AggregateStats {
        int sampleCount;
        int cpuSamples;
        int memorySamples;
        int systemSamples;
        double cpuTimeSum;
        long elapsedSum;
        int cpuCores;
        double maxCpuUsage;
        double lastCpuUsage;
        long usedMemorySum;
        long maxUsedMemory;
        long maxMemory;
        double memoryUsageSum;
        double maxMemoryUsage;
        double lastMemoryUsage;
        long availMemorySum;
        long lastAvailMemory;
        long totalMemory;
        long memoryThreshold;
        int lowMemoryCount;
        long lowMemoryDuration;
        boolean lowMemory;
        long lowMemoryStart;
        long lastSystemTimestamp;
        /**
         * Long.MAX_VALUE marks the state where no system samples have been taken yet. Snapshots
         * report 0 in that case instead of the marker.
         */
        long minAvailMemory = Long.MAX_VALUE;

        private AggregateStats() {
        }

        /**
         * Updates the aggregate from one reading with the same CPU, heap and system-memory rules
         * as the public recordResult. sampleCount rises even when none of the three flags is set.
         */
        private void recordResult(RequestStats requestStats) {
            this.sampleCount++;
            if (requestStats.hasCpu) {
                long cpuTime = requestStats.cpuTime;
                long elapsedTime = requestStats.elapsedTime;
                int cores = requestStats.cpuCores;
                double usage = (elapsedTime == 0 || cores <= 0) ? 0.0d : cpuTime * 100.0d / elapsedTime / cores;
                this.cpuTimeSum += cpuTime;
                this.elapsedSum += elapsedTime;
                this.cpuCores = cores;
                this.cpuSamples++;
                this.maxCpuUsage = Math.max(this.maxCpuUsage, usage);
                this.lastCpuUsage = usage;
            }
            if (requestStats.hasMemory) {
                this.memorySamples++;
                this.usedMemorySum = PerfStatsManager.safeAdd(this.usedMemorySum, requestStats.usedMemory);
                this.maxUsedMemory = Math.max(this.maxUsedMemory, requestStats.usedMemory);
                this.maxMemory = requestStats.maxMemory;
                double usage = this.maxMemory > 0 ? (requestStats.usedMemory * 100.0d) / this.maxMemory : 0.0d;
                this.memoryUsageSum += usage;
                this.maxMemoryUsage = Math.max(this.maxMemoryUsage, usage);
                this.lastMemoryUsage = usage;
            }
            if (requestStats.hasSystemMemory) {
                long timestamp = requestStats.timestamp;
                this.systemSamples++;
                this.availMemorySum = PerfStatsManager.safeAdd(this.availMemorySum, requestStats.availMemory);
                this.minAvailMemory = Math.min(this.minAvailMemory, requestStats.availMemory);
                this.lastAvailMemory = requestStats.availMemory;
                this.totalMemory = requestStats.totalMemory;
                this.memoryThreshold = requestStats.memoryThreshold;
                if (requestStats.lowMemory) {
                    if (!this.lowMemory) {
                        this.lowMemory = true;
                        this.lowMemoryCount++;
                        this.lowMemoryStart = timestamp;
                    }
                } else if (this.lowMemory) {
                    this.lowMemoryDuration = PerfStatsManager.safeAdd(this.lowMemoryDuration, Math.max(0, timestamp - this.lowMemoryStart));
                    this.lowMemory = false;
                }
                this.lastSystemTimestamp = timestamp;
            }
        }

        /**
         * Applies only the system-memory part of a reading. It neither checks hasSystemMemory nor
         * increments sampleCount, so the caller decides whether the reading qualifies.
         */
        private void recordPayload(RequestStats requestStats) {
            long timestamp = requestStats.timestamp;
            this.systemSamples++;
            this.availMemorySum = PerfStatsManager.safeAdd(this.availMemorySum, requestStats.availMemory);
            this.minAvailMemory = Math.min(this.minAvailMemory, requestStats.availMemory);
            this.lastAvailMemory = requestStats.availMemory;
            this.totalMemory = requestStats.totalMemory;
            this.memoryThreshold = requestStats.memoryThreshold;
            if (requestStats.lowMemory) {
                if (!this.lowMemory) {
                    this.lowMemory = true;
                    this.lowMemoryCount++;
                    this.lowMemoryStart = timestamp;
                }
            } else if (this.lowMemory) {
                this.lowMemoryDuration = PerfStatsManager.safeAdd(this.lowMemoryDuration, Math.max(0, timestamp - this.lowMemoryStart));
                this.lowMemory = false;
            }
            this.lastSystemTimestamp = timestamp;
        }

        public AggregateStats(byte unused) {
            this();
        }

        /**
         * Builds the aggregate snapshot from the sums without changing any state.
         */
        private PerfSnapshot.Aggregate toSnapshot() {
            long lowDuration = this.lowMemoryDuration;
            // If low memory is still in effect, the open interval up to the last system timestamp
            // is included. A start at 1000 with a last reading at 2500 adds 1500.
            if (this.lowMemory) {
                lowDuration = PerfStatsManager.safeAdd(lowDuration, Math.max(0L, this.lastSystemTimestamp - this.lowMemoryStart));
            }
            // Overall CPU usage is a ratio of sums, not a mean of per-sample values. Samples of
            // 100/1000 and 900/1000 on 2 cores give (1000*100/2000)/2 = 25.
            double cpuUsage = (this.elapsedSum == 0 || this.cpuCores <= 0) ? 0.0d : ((this.cpuTimeSum * 100.0d) / this.elapsedSum) / this.cpuCores;
            int memoryCount = this.memorySamples;
            // Integer division truncates the average used memory. Each average is 0 when its
            // sample count is zero.
            long avgUsedMemory = memoryCount == 0 ? 0L : this.usedMemorySum / memoryCount;
            double avgMemoryUsage = memoryCount == 0 ? 0.0d : this.memoryUsageSum / memoryCount;
            int systemCount = this.systemSamples;
            long avgAvailMemory = systemCount == 0 ? 0L : this.availMemorySum / systemCount;
            long minAvail = systemCount == 0 ? 0L : this.minAvailMemory;
            return new PerfSnapshot.Aggregate(this.sampleCount, this.cpuSamples, memoryCount, systemCount, cpuUsage, this.maxCpuUsage, this.lastCpuUsage, avgUsedMemory, this.maxUsedMemory, this.maxMemory, avgMemoryUsage, this.maxMemoryUsage, this.lastMemoryUsage, this.totalMemory, this.lastAvailMemory, avgAvailMemory, minAvail, this.memoryThreshold, this.lowMemoryCount, lowDuration);
        }
    }

    // Adds a non-negative amount, clamping at Long.MAX_VALUE instead of overflowing.
    private static long saturatingAdd(long value, long amount) {
        // Negative amounts count as zero, so the result never falls below value.
        long max = Math.max(0L, amount);
        // For a non-negative value, the check runs before the addition so the sum cannot overflow.
        // A value of Long.MAX_VALUE-5 plus 10 returns Long.MAX_VALUE.
        if (Long.MAX_VALUE - value < max) {
            return Long.MAX_VALUE;
        }
        return value + max;
    }

    /**
     * The public entry point to saturatingAdd, used by the nested classes.
     */
    public static long safeAdd(long value, long amount) {
        return saturatingAdd(value, amount);
    }

    private static boolean isKnownScope(String str) {
        return "core".equals(str) || "mediation".equals(str) || "network".equals(str) || "io".equals(str) || "tracking".equals(str) || "scheduler".equals(str) || "dns".equals(str) || "tcp".equals(str) || "adapter".equals(str) || "kv".equals(str);
    }

    private final long timeoutMillis;
    /**
     * The current period's counters. reset and buildSnapshotInRange replace the whole object, and
     * all access to it is inside synchronized methods.
     */
    private PerfCounters stats;

    private PerfStatsManager(byte unused) {
        this.stats = new PerfCounters((byte) 0);
        this.timeoutMillis = 60000L;
    }

    /**
     * Performs an exact, case-sensitive match against ten fixed names. A null argument returns
     * false.
     */
    public static boolean isKnownModule(String str) {
        return "core".equals(str) || "mediation".equals(str) || "network".equals(str) || "io".equals(str) || "tracking".equals(str) || "scheduler".equals(str) || "dns".equals(str) || "tcp".equals(str) || "adapter".equals(str) || "kv".equals(str);
    }

    public PerfStatsManager() {
        this((byte) 0);
    }

    private synchronized void countOne() {
        addEvents(1L);
    }

    private synchronized void countOneGlobal() {
        addToTotal(1L);
    }

    /**
     * Adds the submitted and completed deltas, ignoring negatives. The other four counters receive
     * zero and stay unchanged, and pending is replaced and clamped at zero. Unknown keys are a
     * no-op, and the item is not marked overridden.
     */
    private synchronized void addToKey(String key, long submitted, long completed, long pending) {
        PerfCounters perfCounters = this.stats;
        ItemStats itemStats = perfCounters.getOrCreateItem(key);
        if (itemStats == null) {
            return;
        }
        itemStats.submittedCount = saturatingAdd(itemStats.submittedCount, submitted);
        itemStats.rejectedCount = saturatingAdd(itemStats.rejectedCount, 0L);
        itemStats.completedCount = saturatingAdd(itemStats.completedCount, completed);
        itemStats.failedCount = saturatingAdd(itemStats.failedCount, 0L);
        itemStats.cancelledCount = saturatingAdd(itemStats.cancelledCount, 0L);
        itemStats.timeoutCount = saturatingAdd(itemStats.timeoutCount, 0L);
        itemStats.pendingCount = Math.max(0, pending);
        itemStats.peakPending = Math.max(itemStats.peakPending, itemStats.pendingCount);
    }

    private synchronized void addKeyValues(String key, long submitted, long completed, long pending) {
        addToKey(key, submitted, completed, pending);
    }

    private synchronized void addToTotal(long amount) {
        PerfCounters perfCounters = this.stats;
        perfCounters.taskTotal = saturatingAdd(perfCounters.taskTotal, amount);
    }

    /**
     * Writes a full set of module counters, each clamped to zero or above, and sets overridden.
     * Later recordResult samples then update only the gauges, stall, delay and growth fields of
     * this module for the rest of the period.
     */
    private synchronized void setKeyValues(String key, long submitted, long rejected, long completed, long failed, long cancelled, long timedOut, long pending, long peak, long running, long waitTotal, long waitMax, long runTotal, long runMax, long slowTasks, long longWaits) {
        PerfCounters perfCounters = this.stats;
        ItemStats itemStats = perfCounters.getOrCreateItem(key);
        if (itemStats == null) {
            return;
        }
        itemStats.overridden = true;
        itemStats.submittedCount = Math.max(0, submitted);
        itemStats.rejectedCount = Math.max(0, rejected);
        itemStats.completedCount = Math.max(0, completed);
        itemStats.failedCount = Math.max(0, failed);
        itemStats.cancelledCount = Math.max(0, cancelled);
        itemStats.timeoutCount = Math.max(0, timedOut);
        itemStats.pendingCount = Math.max(0, pending);
        itemStats.peakPending = Math.max(0, peak);
        itemStats.runningCount = Math.max(0, running);
        itemStats.totalWaitTime = Math.max(0, waitTotal);
        itemStats.maxWaitTime = Math.max(0, waitMax);
        itemStats.totalRunTime = Math.max(0, runTotal);
        itemStats.maxRunTime = Math.max(0, runMax);
        itemStats.slowTaskCount = Math.max(0, slowTasks);
        itemStats.longWaitCount = Math.max(0, longWaits);
    }

    /**
     * Leaves the wall-clock range at zero and passes only the uptime range and duration.
     */
    private synchronized PerfSnapshot buildSnapshot(long startUptime, long endUptime, long duration) {
        return buildSnapshotInRange(0L, 0L, startUptime, endUptime, duration);
    }

    // Takes the collected counters, starts a fresh collection and returns the old one as a snapshot.
    private synchronized PerfSnapshot buildSnapshotInRange(long startTime, long endTime, long startUptime, long endUptime, long duration) {
        // Each range is normalised, so reversed bounds still give min <= max. For example, a start
        // of 500 and an end of 200 become 200 and 500.
        long minTime = Math.min(startTime, endTime);
        long maxTime = Math.max(startTime, endTime);
        long minUptime = Math.min(startUptime, endUptime);
        long maxUptime = Math.max(startUptime, endUptime);
        PerfCounters perfCounters = this.stats;
        // Swapping before reading sends any later updates to the fresh object. The lock keeps
        // other synchronized updates from landing between the read and the reset.
        this.stats = new PerfCounters((byte) 0);
        int messageCount = perfCounters.messageCount;
        int jankCount = perfCounters.jankCount;
        int anrCount = perfCounters.anrCount;
        int idleCount = perfCounters.idleCount;
        long maxCostTime = perfCounters.maxCostTime;
        long eventTotal = perfCounters.eventTotal;
        long taskTotal = perfCounters.taskTotal;
        int firstCount = perfCounters.firstCount;
        int secondCount = perfCounters.secondCount;
        int thirdCount = perfCounters.thirdCount;
        AggregateStats aggregateStats = perfCounters.aggregate;
        // Low memory still in effect at snapshot time is counted up to the last system timestamp.
        // The open interval is not carried into the new period.
        long lowDuration = aggregateStats.lowMemoryDuration;
        if (aggregateStats.lowMemory) {
            lowDuration = saturatingAdd(lowDuration, Math.max(0L, aggregateStats.lastSystemTimestamp - aggregateStats.lowMemoryStart));
        }
        double cpuUsage = (aggregateStats.elapsedSum == 0 || aggregateStats.cpuCores <= 0) ? 0.0d : ((aggregateStats.cpuTimeSum * 100.0d) / aggregateStats.elapsedSum) / aggregateStats.cpuCores;
        int memoryCount = aggregateStats.memorySamples;
        long avgUsedMemory = memoryCount == 0 ? 0L : aggregateStats.usedMemorySum / memoryCount;
        double avgMemoryUsage = memoryCount == 0 ? 0.0d : aggregateStats.memoryUsageSum / memoryCount;
        int systemCount = aggregateStats.systemSamples;
        long avgAvailMemory = systemCount == 0 ? 0L : aggregateStats.availMemorySum / systemCount;
        long minAvail = systemCount == 0 ? 0L : aggregateStats.minAvailMemory;
        PerfSnapshot.Aggregate aggregate = new PerfSnapshot.Aggregate(aggregateStats.sampleCount, aggregateStats.cpuSamples, memoryCount, systemCount, cpuUsage, aggregateStats.maxCpuUsage, aggregateStats.lastCpuUsage, avgUsedMemory, aggregateStats.maxUsedMemory, aggregateStats.maxMemory, avgMemoryUsage, aggregateStats.maxMemoryUsage, aggregateStats.lastMemoryUsage, aggregateStats.totalMemory, aggregateStats.lastAvailMemory, avgAvailMemory, minAvail, aggregateStats.memoryThreshold, aggregateStats.lowMemoryCount, lowDuration);
        // The item map is rebuilt, so the snapshot does not share the detached counters' map.
        Map<String, PerfSnapshot.Item> snapshotItems = perfCounters.snapshotItems();
        return new PerfSnapshot(minTime, maxTime, minUptime, maxUptime, duration, messageCount, jankCount, anrCount, idleCount, maxCostTime, eventTotal, taskTotal, firstCount, secondCount, thirdCount, aggregate, snapshotItems);
    }

    /**
     * Saturating and monotonic, since a negative amount leaves the total unchanged.
     */
    public final synchronized void addEvents(long amount) {
        PerfCounters perfCounters = this.stats;
        perfCounters.eventTotal = saturatingAdd(perfCounters.eventTotal, amount);
    }

    /**
     * Replaces all three counts in the current period. They are zeroed again at the next reset or
     * snapshot.
     */
    public final synchronized void setCounts(int first, int second, int third) {
        this.stats.firstCount = Math.max(0, first);
        this.stats.secondCount = Math.max(0, second);
        this.stats.thirdCount = Math.max(0, third);
    }

    /**
     * Null events and events not yet finished are ignored. Idle events are counted apart from
     * messages, while maxCostTime takes both kinds into account.
     */
    public final synchronized void recordSample(MainThreadEvent mainThreadEvent) {
        if (mainThreadEvent != null) {
            if (mainThreadEvent.finished) {
                PerfCounters perfCounters = this.stats;
                if (mainThreadEvent.idle) {
                    perfCounters.idleCount++;
                } else {
                    perfCounters.messageCount++;
                    if (mainThreadEvent.jank) {
                        perfCounters.jankCount++;
                    }
                    if (mainThreadEvent.anr) {
                        perfCounters.anrCount++;
                    }
                }
                perfCounters.maxCostTime = Math.max(perfCounters.maxCostTime, mainThreadEvent.costTime);
            }
        }
    }

    /**
     * Folds one periodic reading into the current period; a null reading is ignored. Each of the
     * CPU, heap and system-memory sections runs only when its flag is set, but sampleCount always
     * rises.
     */
    public final synchronized void recordResult(RequestStats requestStats) {
        if (requestStats != null) {
            PerfCounters perfCounters = this.stats;
            AggregateStats aggregate = perfCounters.aggregate;
            aggregate.sampleCount++;
            if (requestStats.hasCpu) {
                long cpuTime = requestStats.cpuTime;
                long elapsedTime = requestStats.elapsedTime;
                int cpuCores = requestStats.cpuCores;
                // cpuTime*100/elapsed/cores gives a per-core percentage. For example, 2000 of 1000
                // elapsed on 4 cores is 50. The guard returns 0 for zero elapsed time or a
                // non-positive core count.
                double usage = (elapsedTime == 0 || cpuCores <= 0) ? 0.0 : cpuTime * 100.0 / elapsedTime / cpuCores;
                aggregate.cpuTimeSum += cpuTime;
                aggregate.elapsedSum += elapsedTime;
                aggregate.cpuCores = cpuCores;
                aggregate.cpuSamples++;
                aggregate.maxCpuUsage = Math.max(aggregate.maxCpuUsage, usage);
                aggregate.lastCpuUsage = usage;
            }
            if (requestStats.hasMemory) {
                aggregate.memorySamples++;
                // Heap sums saturate, and negative used-memory values add nothing to the sum while
                // still reaching maxUsedMemory through Math.max.
                aggregate.usedMemorySum = saturatingAdd(aggregate.usedMemorySum, requestStats.usedMemory);
                aggregate.maxUsedMemory = Math.max(aggregate.maxUsedMemory, requestStats.usedMemory);
                long maxMemory = requestStats.maxMemory;
                aggregate.maxMemory = maxMemory;
                double usage;
                if (maxMemory > 0L) {
                    usage = requestStats.usedMemory * 100.0 / maxMemory;
                } else {
                    usage = 0.0;
                }
                aggregate.memoryUsageSum += usage;
                aggregate.maxMemoryUsage = Math.max(aggregate.maxMemoryUsage, usage);
                aggregate.lastMemoryUsage = usage;
            }
            if (requestStats.hasSystemMemory) {
                long timestamp = requestStats.timestamp;
                aggregate.systemSamples++;
                aggregate.availMemorySum = saturatingAdd(aggregate.availMemorySum, requestStats.availMemory);
                aggregate.minAvailMemory = Math.min(aggregate.minAvailMemory, requestStats.availMemory);
                aggregate.lastAvailMemory = requestStats.availMemory;
                aggregate.totalMemory = requestStats.totalMemory;
                aggregate.memoryThreshold = requestStats.memoryThreshold;
                boolean lowMemory = requestStats.lowMemory;
                boolean wasLowMemory = aggregate.lowMemory;
                // The low-memory flag is edge-triggered. lowMemoryCount counts entries into the
                // state, not readings in it, and the duration grows only when the state is left or
                // a snapshot closes it.
                if (lowMemory) {
                    if (!wasLowMemory) {
                        aggregate.lowMemory = true;
                        aggregate.lowMemoryCount++;
                        aggregate.lowMemoryStart = timestamp;
                    }
                } else if (wasLowMemory) {
                    aggregate.lowMemoryDuration = saturatingAdd(aggregate.lowMemoryDuration, Math.max(0L, timestamp - aggregate.lowMemoryStart));
                    aggregate.lowMemory = false;
                }
                aggregate.lastSystemTimestamp = timestamp;
            }
            // Iterates every module sample in the reading. Keys unknown to isKnownModule are
            // skipped.
            for (Map.Entry<String, RequestStats.Sample> entry : requestStats.items().entrySet()) {
                ItemStats itemStats = perfCounters.getOrCreateItem(entry.getKey());
                if (itemStats != null) {
                    RequestStats.Sample sample = entry.getValue();
                    long timestamp = requestStats.timestamp;
                    itemStats.threadCount = sample.threadCount;
                    itemStats.activeCount = sample.activeCount;
                    itemStats.coreSize = sample.coreSize;
                    itemStats.maxSize = sample.maxSize;
                    itemStats.queueCapacity = sample.queueCapacity;
                    itemStats.threadPriority = sample.threadPriority;
                    if (!itemStats.overridden) {
                        itemStats.submittedCount = sample.submittedCount;
                        itemStats.rejectedCount = sample.rejectedCount;
                        itemStats.completedCount = sample.completedCount;
                        itemStats.failedCount = sample.failedCount;
                        itemStats.cancelledCount = sample.cancelledCount;
                        itemStats.timeoutCount = sample.timeoutCount;
                    }
                    // The peak keeps the largest of the stored peak, the current pending count and
                    // the sample's own reported peak.
                    long pending = itemStats.pendingCount = sample.pendingCount;
                    itemStats.peakPending = Math.max(itemStats.peakPending, Math.max(pending, sample.peakPending));
                    itemStats.runningCount = sample.runningCount;
                    if (sample.stalledTasks > 0) {
                        itemStats.stalled = true;
                        long stall = itemStats.currentStall = sample.stallDuration;
                        itemStats.maxStall = Math.max(itemStats.maxStall, stall);
                        itemStats.totalStall = saturatingAdd(itemStats.totalStall, itemStats.currentStall);
                        itemStats.stallCount += 1L;
                    } else {
                        itemStats.stalled = false;
                        itemStats.currentStall = 0L;
                    }
                    String tag = sample.delayTag;
                    if (tag == null) {
                        tag = "";
                    }
                    // A reading with no delay and no tag clears the last-delay fields but keeps
                    // the period maxima.
                    if (sample.delay <= 0L && tag.length() <= 0) {
                        itemStats.delayed = false;
                        itemStats.lastDelay = 0L;
                        itemStats.lastDelayTag = "";
                    } else {
                        itemStats.delayed = true;
                        long delay = sample.delay;
                        itemStats.lastDelay = delay;
                        itemStats.lastDelayTag = tag;
                        if (delay >= itemStats.maxDelay) {
                            itemStats.maxDelay = delay;
                            itemStats.maxDelayTag = tag;
                        }
                    }
                    boolean started = itemStats.started;
                    long currentPending = sample.pendingCount;
                    // The baseline is taken from the first sample of each period, because reset
                    // and snapshot create fresh items.
                    if (!started) {
                        itemStats.initialPending = currentPending;
                        itemStats.started = true;
                    } else if (currentPending > itemStats.lastPending) {
                        long growth = itemStats.growthDuration = saturatingAdd(itemStats.growthDuration, Math.max(0L, timestamp - itemStats.lastTimestamp));
                        itemStats.maxGrowthDuration = Math.max(itemStats.maxGrowthDuration, growth);
                    } else {
                        itemStats.growthDuration = 0L;
                    }
                    itemStats.lastPending = sample.pendingCount;
                    itemStats.lastTimestamp = timestamp;
                }
            }
        }
    }

    /**
     * Discards every counter, including overridden flags and any low-memory interval still in
     * effect, which is dropped rather than counted.
     */
    public final synchronized void reset() {
        this.stats = new PerfCounters((byte) 0);
    }

    /**
     * Merges the report before snapshotting. report.total is added to taskTotal, and each
     * category's counters overwrite that module's values through setKeyValues. With a null report
     * it just snapshots. The snapshot also resets the period.
     */
    public final synchronized PerfSnapshot collect(long startTime, long endTime, long startUptime, long endUptime, long duration, TaskTracker.Report report) {
        if (report != null) {
            addToTotal(report.total);
            // Category names outside the known module set are silently dropped by setKeyValues.
            for (Map.Entry<String, TaskTracker.Stats> entry : report.byCategory.entrySet()) {
                TaskTracker.Stats value = entry.getValue();
                setKeyValues(entry.getKey(), value.submittedCount, value.rejectedCount, value.completedCount, value.failedCount, value.cancelledCount, value.timeoutCount, value.pendingCount, value.peakPending, value.runningCount, value.totalWaitTime, value.maxWaitTime, value.totalRunTime, value.maxRunTime, value.slowTaskCount, value.longWaitCount);
            }
        }
        return buildSnapshotInRange(startTime, endTime, startUptime, endUptime, duration);
    }
}
