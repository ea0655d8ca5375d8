/*
 * Wraps one UpdateInvoker as a Runnable and keeps its CancelQueue alongside, so the task can be
 * matched to the queue that submitted it.
 */
package unnamed;

/**
 * One update call waiting on the shared worker. queue names the bridge that submitted it, so that
 * bridge's teardown can drop it (CancelAction).
 */
public final class QueuedTask implements Runnable {
    public final CancelQueue queue;
    public final UpdateInvoker request;

    public QueuedTask(CancelQueue queue, UpdateInvoker request) {
        this.queue = queue;
        this.request = request;
    }

    @Override
    public final void run() {
        // Exceptions from the request propagate to the worker thread that runs the task.
        this.request.invoke();
    }
}
