/*
 * Tracks running tasks by string key in a synchronized map. submit wraps a callback in a
 * TrackedTask, registers it and hands it to an executor, and the task removes its own key when it
 * finishes. markCancelled only raises the task's cancelled flag, which the callback receives, and
 * does not stop execution.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskRegistry {
    private final Map<String, Task> tasks = Collections.synchronizedMap(new HashMap<>());

    private Task createTask(String key, TaskCallback what) {
        return new TrackedTask(this, key, what);
    }

    public final boolean markCancelled(String key) {
        Task task = this.tasks.get(key);
        if (task != null) {
            task.cancelled.set(true);
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasPendingTasks() {
        return !this.tasks.isEmpty();
    }

    /**
     * Static accessor that lets TrackedTask reach the private map to remove its key.
     */
    public static Map getTasks(TaskRegistry registry) {
        return registry.tasks;
    }

    public final void submit(String key, TaskCallback delegate) {
        Task task = this.createTask(key, delegate);
        // The put comes before execute, so the task's own removal cannot run before registration.
        // A second submit under the same key replaces the earlier entry, and when the earlier task
        // finishes it removes the newer one.
        this.tasks.put(key, task);
        com.anythink.core.common.r.a.h.b().execute(task);
    }

    public abstract static class Task implements Runnable {
        AtomicBoolean cancelled = new AtomicBoolean();
        final String key;
        final TaskCallback callback;

        public Task(String k, TaskCallback callback) {
            this.key = k;
            this.callback = callback;
        }
    }
}
