/*
 * Hands submitted tasks to a shared executor one at a time. Each task is wrapped so that its
 * completion starts the task held in pending.
 */
package unnamed;

import java.util.concurrent.Executor;

/**
 * Runs one task at a time; while a task runs, only the first further task is kept.
 */
public final class SerialExecutor implements Executor {
    private Runnable active;
    private Runnable pending;

    private synchronized void scheduleNext() {
        Runnable next = active = pending;
        pending = null;
        if (next != null) {
            // active equals next here. When pending was empty, active becomes null, so the next
            // execute starts its task at once.
            com.anythink.core.common.r.a.h.a().execute(active);
        }
    }

    @Override
    public final synchronized void execute(Runnable runnable) {
        if (active == null) {
            active = wrap(runnable);
            com.anythink.core.common.r.a.h.a().execute(active);
            return;
        }
        // Tasks that arrive while one is already pending are dropped: submitting A, B and C
        // quickly runs A, then B, and never C.
        if (pending == null) {
            pending = wrap(runnable);
        }
    }

    private Runnable wrap(final Runnable task) {
        return new com.anythink.core.common.u.b.d(com.anythink.core.common.u.b.e.dH, new Runnable() {
            @Override
            public final void run() {
                try {
                    task.run();
                } finally {
                    // Placed in finally so that a task which throws still hands over to the
                    // pending one.
                    SerialExecutor.finishTask(SerialExecutor.this);
                }
            }
        });
    }

    public static void finishTask(SerialExecutor executor) {
        executor.scheduleNext();
    }
}
