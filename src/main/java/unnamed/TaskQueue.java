/*
 * Lock-free queue of runnables that delegates to a current TaskQueueCore, starting with one built
 * with capacity 8. offer, poll and close share one loop: read the current core and try the
 * operation. When the core signals it cannot serve the operation, compare-and-swap the field to
 * the core's next() and retry on whatever core is current.
 */
package unnamed;

public class TaskQueue {
    /**
     * Replaced only by compare-and-swap through stateOffset, never by plain assignment.
     */
    private volatile Object _cur = new TaskQueueCore(8, false);


    public static final long stateOffset;
    static {
        try {
            stateOffset = UnsafeAccess.UNSAFE.objectFieldOffset(TaskQueue.class.getDeclaredField("_cur"));
        } catch (Throwable e) {
            // rethrow lets a failed offset lookup escape the static initializer unchanged, without
            // wrapping it.
            throw rethrow(e);
        }
    }

    public final boolean offer(Runnable element) {
        while (true) {
            TaskQueueCore cur = (TaskQueueCore) UnsafeAccess.UNSAFE.getObjectVolatile(this, stateOffset);
            // 0 = added, 1 = switch to the next core and retry, 2 = rejected
            switch (cur.add(element)) {
                case 0:
                    return true;
                case 1:
                    TaskQueueCore newCur = cur.next();
                    // The swap is retried only while the field still holds the old core. If
                    // another thread already moved it on, the loop ends and the outer loop rereads
                    // the newer core.
                    while (!UnsafeAccess.UNSAFE.compareAndSwapObject(this, stateOffset, cur, newCur) &&
                            UnsafeAccess.UNSAFE.getObjectVolatile(this, stateOffset) == cur) {}
                    break;
                case 2:
                    return false;
                default:
                    break;
            }
        }
    }

    public final void close() {
        while (true) {
            TaskQueueCore cur = (TaskQueueCore) UnsafeAccess.UNSAFE.getObjectVolatile(this, stateOffset);
            // A core that cannot be closed hands over to its next core, which is swapped in and
            // closed on the following pass.
            if (cur.close()) return;
            TaskQueueCore newCur = cur.next();
            while (!UnsafeAccess.UNSAFE.compareAndSwapObject(this, stateOffset, cur, newCur) &&
                    UnsafeAccess.UNSAFE.getObjectVolatile(this, stateOffset) == cur) {}
        }
    }

    public final int size() {
        TaskQueueCore cur = (TaskQueueCore) UnsafeAccess.UNSAFE.getObjectVolatile(this, stateOffset);
        long state = UnsafeAccess.UNSAFE.getLongVolatile(cur, TaskQueueCore.STATE_OFFSET);
        // Tail index (bits 30..59) minus head index (bits 0..29), wrapped to 30 bits
        return (int) ((state & 0xfffffffc0000000L) >> 30) - (int) (0x3fffffffL & state) & 0x3fffffff;
    }

    public final Object poll() {
        while (true) {
            TaskQueueCore cur = (TaskQueueCore) UnsafeAccess.UNSAFE.getObjectVolatile(this, stateOffset);
            Object result = cur.poll();
            // FROZEN means this core no longer hands out elements, so the queue moves to the next
            // core; any other value is returned as the result.
            if (result != TaskQueueCore.FROZEN) return result;
            TaskQueueCore newCur = cur.next();
            while (!UnsafeAccess.UNSAFE.compareAndSwapObject(this, stateOffset, cur, newCur) &&
                    UnsafeAccess.UNSAFE.getObjectVolatile(this, stateOffset) == cur) {}
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
