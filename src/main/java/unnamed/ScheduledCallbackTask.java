/*
 * Scheduled task that, when run, hands its TaskHandle to the TaskExecutor it was built with.
 */
package unnamed;

public final class ScheduledCallbackTask extends ScheduledTask {
    public final TaskHandle task;
    public final TaskExecutor target;

    public ScheduledCallbackTask(TaskHandle taskHandle, long delay, TaskExecutor taskExecutor) {
        this.task = taskHandle;
        this.time = delay;
        this.index = -1;
        this.target = taskExecutor;
    }

    @Override
    public final void run() {
        this.target.runTask(this.task);
    }

    @Override
    public final String toString() {
        // Appends the target executor to the base class text, so the printed form also names the
        // executor.
        return new StringBuilder(super.toString()).append(this.target).toString();
    }
}
