/*
 * Matches by reference equality of the queue, so one bridge's teardown never matches another
 * bridge's tasks.
 */
package unnamed;

/**
 * Predicate for the shared update executor's queue: true only for a QueuedTask submitted through
 * queue, so a bridge's teardown drops its own waiting calls and leaves other bridges' tasks.
 * 4 is the only kind there is, so kind selects nothing.
 */
public final class CancelAction {
    public final CancelQueue queue;

    public CancelAction(CancelQueue queue, byte kind) {
        this.queue = queue;
    }

    public final boolean invoke(Runnable task) {
        return task instanceof QueuedTask && ((QueuedTask) task).queue == this.queue;
    }
}
