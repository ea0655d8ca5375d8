/*
 * Decides whether an event may be reported now, allowing one report in flight at a time.
 * tryAcquire validates arguments and time order and records the latest times. It then applies
 * either the SEVERE rules (advancing window start, at most two per window, a sliding 60-second
 * count) or the shared non-SEVERE rules (a sliding 60-second count plus a minimum gap). A
 * successful tryAcquire sets inFlight, and no later tryAcquire succeeds until clearInFlight. A
 * separate single-slot pending event keeps the highest-priority candidate from offerPending until
 * takePending removes it.
 */
package com.anythink.core.common.monitor.anr;

import java.util.ArrayDeque;

/**
 * 主线上报限流器。
 *
 * <p>执行顺序：
 * <ol>
 *   <li>同一时刻只允许一个事件走主线上报，其余事件可通过 {@link #offerPending} 暂存为 pending。</li>
 *   <li>SEVERE 受滑动窗口约束：窗口时长固定 60 秒，窗口内最多 limit 次，并额外限制同一窗口最多 2 条。</li>
 *   <li>NORMAL 受滑动窗口约束，同时保留最小间隔限制。</li>
 * </ol>
 *
 * <p>输入约束：
 * <ul>
 *   <li>时间参数不得倒退；小于上一次的值时会拒绝。</li>
 *   <li>对 SEVERE，{@code windowStartMs} 只能前移，小于当前窗口时拒绝。</li>
 * </ul>
 *
 * <p>线程安全：公开方法均通过实例锁保护。
 */
public final class RateLimiter {

    /**
     * offerPending compares ordinal(), so declaration order is the priority order: HEALTH lowest,
     * SEVERE highest; reordering the constants changes which pending event wins.
     */
    public enum Priority {
        HEALTH,          // 健康上报：按普通事件限流
        NORMAL,          // 普通业务：窗口限流 + 最小间隔
        BUSINESS,        // 业务上报：按普通事件限流
        SEVERE           // 严重事件：severeLimit 限流，同窗口最多 2 条
    }

    private long minIntervalMs;
    private int normalLimit;
    private int severeLimit;

    /**
     * Start times of accepted non-SEVERE events, oldest first.
     */
    private final ArrayDeque<Long> normalTimes = new ArrayDeque<>();
    /**
     * End times of accepted SEVERE events, oldest first.
     */
    private final ArrayDeque<Long> severeTimes = new ArrayDeque<>();
    /**
     * Long.MIN_VALUE in these fields means no earlier value has been recorded.
     */
    private long lastNormalAt = Long.MIN_VALUE;
    private long lastAt = Long.MIN_VALUE;
    private long lastStart = Long.MIN_VALUE;
    private static final long WINDOW_MS = 60 * 1000L;
    private static final int LIMIT_SAFETY_MAX = 12;
    private static final long MIN_INTERVAL_SAFETY_MS = 5 * 1000L;
    private static final int SEVERE_WINDOW_SAFETY_MIN = 1;
    private static final int NORMAL_WINDOW_SAFETY_MIN = 1;
    private boolean inFlight;
    private PendingEvent pendingEvent;
    private boolean hasWindow;
    private long windowStart;

    /**
     * Accepted SEVERE events since windowStart last advanced, capped at 2.
     */
    private int windowCount;

    /**
     * @param minIntervalMs  普通事件最小间隔
     * @param normalLimit    普通事件滑动窗口总数限制
     * @param severeLimit    SEVERE 滑动窗口总数限制
     */
    public RateLimiter(long minIntervalMs, int normalLimit, int severeLimit) {
        // Intervals below 5 seconds are raised to 5000 ms.
        this.minIntervalMs = Math.max(MIN_INTERVAL_SAFETY_MS, minIntervalMs);
        // Example: a normalLimit of 0 becomes 1 and 20 becomes 12; the same [1, 12] clamp applies
        // to severeLimit and to the setters.
        this.normalLimit = Math.min(LIMIT_SAFETY_MAX, Math.max(NORMAL_WINDOW_SAFETY_MIN, normalLimit));
        this.severeLimit = Math.min(LIMIT_SAFETY_MAX, Math.max(SEVERE_WINDOW_SAFETY_MIN, severeLimit));
    }

    public static final class PendingEvent {
        public final Priority priority;
        public final long timestamp;

        public PendingEvent(Priority priority, long timestamp) {
            this.priority = priority;
            this.timestamp = timestamp;
        }
    }

    /**
     * 尝试申请主线上报资格。
     *
     * <ul>
     *   <li>参数校验：{@code priority != null}，{@code resolveStartMs >= 0}，{@code resolveEndMs >= 0}；</li>
     *   <li>时序校验：{@code resolveStartMs} 或 {@code resolveEndMs} 小于上一次的值时返回 false；</li>
     *   <li>已有在飞上报时返回 false；</li>
     *   <li>SEVERE：要求 {@code windowStartMs >= 0}，窗口前移时重置窗口计数，小于当前窗口时拒绝；
     *       再校验滑动窗口次数与同窗口最多 2 条；</li>
     *   <li>其他优先级：校验滑动窗口次数与 {@code minIntervalMs} 最小间隔。</li>
     * </ul>
     * 返回 true 后需调用 {@link #clearInFlight()} 释放在飞状态。
     *
     * @param priority               事件优先级
     * @param resolveStartMs         事件开始时间
     * @param resolveEndMs           事件结束时间
     * @param windowStartMs          SEVERE 窗口起点
     * @return 是否允许主线上报
     */
    public synchronized boolean tryAcquire(Priority priority,
                                           long resolveStartMs,
                                           long resolveEndMs,
                                           long windowStartMs) {
        if (priority == null || resolveStartMs < 0 || resolveEndMs < 0) {
            return false;
        }
        if (isOutOfOrder(resolveStartMs, resolveEndMs)) {
            return false;
        }
        // Times are recorded before the in-flight and limit checks, so a call rejected afterwards
        // still moves the ordering baseline forward.
        lastStart = resolveStartMs;
        lastAt = resolveEndMs;

        if (inFlight) {
            return false;
        }
        if (priority == Priority.SEVERE) {
            if (windowStartMs < 0) {
                return false;
            }
            if (!hasWindow) {
                hasWindow = true;
                windowStart = windowStartMs;
                windowCount = 0;
            } else if (windowStartMs > windowStart) {
                windowStart = windowStartMs;
                windowCount = 0;
            } else if (windowStartMs < windowStart) {
                return false;
            }
            // The SEVERE window is pruned by end time; an entry at 1000 is dropped once
            // resolveEndMs reaches 61000.
            pruneSevere(resolveEndMs);
            if (severeTimes.size() >= severeLimit) {
                return false;
            }
            // Example: with severeLimit 12, the same windowStartMs and clearInFlight between
            // calls, the third acquire fails here even though the sliding window has room.
            if (windowCount >= 2) {
                return false;
            }
            severeTimes.addLast(resolveEndMs);
            windowCount++;
        } else {
            // Non-SEVERE priorities share one window and one gap, measured differently: the window
            // by start times, the gap from the previous accepted end time.
            pruneNormal(resolveStartMs);
            if (normalTimes.size() >= normalLimit) {
                return false;
            }
            // Example: minIntervalMs 5000 and a previous accepted end of 10000 reject an end of
            // 14000 (gap 4000) and accept 15000.
            if (lastNormalAt != Long.MIN_VALUE && resolveEndMs - lastNormalAt < minIntervalMs) {
                return false;
            }
            normalTimes.addLast(resolveStartMs);
            lastNormalAt = resolveEndMs;
        }
        inFlight = true;
        return true;
    }

    /**
     * 释放在飞状态。
     */
    public synchronized void clearInFlight() {
        inFlight = false;
    }

    /**
     * 取走当前 pending（调用后会清空）。
     */
    public synchronized PendingEvent takePending() {
        PendingEvent event = pendingEvent;
        pendingEvent = null;
        return event;
    }

    /**
     * 非阻塞入队一个 pending 候选事件。
     * pending 为空或新事件优先级更高时替换；同为 SEVERE 时更晚的事件覆盖。
     */
    public synchronized boolean offerPending(Priority priority, long resolveStartMs, long resolveEndMs) {
        if (priority == null || resolveStartMs < 0) {
            return false;
        }
        if (priority == Priority.SEVERE && resolveEndMs < 0) {
            return false;
        }
        // The pending timestamp is the end time; for non-SEVERE priorities a negative end time is
        // still accepted.
        PendingEvent candidate = new PendingEvent(priority, resolveEndMs);
        if (pendingEvent == null) {
            pendingEvent = candidate;
            return true;
        }
        if (priority.ordinal() > pendingEvent.priority.ordinal()) {
            pendingEvent = candidate;
            return true;
        }
        // A lower or equal non-SEVERE priority never replaces the pending event; an equal SEVERE
        // event replaces it only with a strictly later end time.
        if (priority == Priority.SEVERE
                && pendingEvent.priority == Priority.SEVERE
                && candidate.timestamp > pendingEvent.timestamp) {
            pendingEvent = candidate;
            return true;
        }
        return false;
    }

    public synchronized void setMinInterval(long minInterval) {
        minIntervalMs = Math.max(MIN_INTERVAL_SAFETY_MS, minInterval);
    }

    public synchronized void setNormalLimit(int limit) {
        normalLimit = Math.min(LIMIT_SAFETY_MAX, Math.max(NORMAL_WINDOW_SAFETY_MIN, limit));
    }

    public synchronized void setSevereLimit(int limit) {
        severeLimit = Math.min(LIMIT_SAFETY_MAX, Math.max(SEVERE_WINDOW_SAFETY_MIN, limit));
    }

    private void pruneNormal(long now) {
        // An entry exactly 60000 ms old counts as expired.
        while (!normalTimes.isEmpty() && now - normalTimes.peekFirst() >= WINDOW_MS) {
            normalTimes.removeFirst();
        }
    }

    private void pruneSevere(long now) {
        while (!severeTimes.isEmpty() && now - severeTimes.peekFirst() >= WINDOW_MS) {
            severeTimes.removeFirst();
        }
    }

    /**
     * Opens or advances the SEVERE window by the same rule as tryAcquire: true when the window is
     * opened, moved forward or unchanged, false for a negative or earlier start.
     */
    private boolean startSevereWindow(long windowStartMs) {
        if (windowStartMs < 0) {
            return false;
        }
        if (!hasWindow || windowStartMs > windowStart) {
            hasWindow = true;
            windowStart = windowStartMs;
            windowCount = 0;
            return true;
        }
        return windowStartMs == windowStart;
    }

    private synchronized int normalCount() {
        return normalTimes.size();
    }

    private synchronized int severeCount() {
        return severeTimes.size();
    }

    private synchronized int isInFlight() {
        return inFlight ? 1 : 0;
    }

    private boolean isOutOfOrder(long resolveStartMs, long resolveEndMs) {
        // 不要求完全单调递增：仅当新值小于上一值时视为异常时序并由调用方拒绝。
        return (lastStart != Long.MIN_VALUE && resolveStartMs < lastStart)
                || (lastAt != Long.MIN_VALUE && resolveEndMs < lastAt);
    }
}
