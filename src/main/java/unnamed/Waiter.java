/*
 * A callback contract for waiters: an implementer receives the segment and index when it is
 * cancelled.
 */
package unnamed;

/**
 * A suspended waiter that is told the segment and index of its cell when it is cancelled.
 */
public interface Waiter {
    void invokeOnCancellation(Item segment, int index);
}
