package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * cancelled should be read and written only while holding lock; pendingReplies is a concurrent
 * set.
 */
public final class UpdateTaskState {
    public boolean cancelled;
    public final Object lock = new Object();
    public final ConcurrentHashMap.KeySetView pendingReplies = ConcurrentHashMap.newKeySet();
}
