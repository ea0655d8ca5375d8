/*
 * The update channel's record of replies still owed to Dart, and whether it has closed.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The update channel's unanswered replies. closed should be read and written only while holding
 * lock; pending is a concurrent set.
 */
public final class CallRegistry {
    public boolean closed;
    public final Object lock = new Object();
    public final ConcurrentHashMap.KeySetView pending = ConcurrentHashMap.newKeySet();
}
