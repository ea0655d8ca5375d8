/*
 * Runs the callback with the task's cancelled flag. It then removes its key from the registry map
 * in finally, so the key is dropped even when the callback throws.
 */
package unnamed;

public final class TrackedTask extends TaskRegistry.Task {
    final TaskRegistry registry;

    public TrackedTask(TaskRegistry registry, String key, TaskCallback what) {
        super(key, what);
        this.registry = registry;
    }

    @Override
    public final void run() {
        try {
            this.callback.execute(this.cancelled);
        } finally {
            TaskRegistry.getTasks(this.registry).remove(this.key);
        }

    }
}
