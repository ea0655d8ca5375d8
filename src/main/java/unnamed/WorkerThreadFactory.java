/*
 * Creates worker threads whose names identify the executor they serve, with the name chosen by
 * kind.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class WorkerThreadFactory implements ThreadFactory {
    public final byte kind;

    public WorkerThreadFactory(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Kinds 1 and 2 get fixed purpose names, and every other kind, including negative ones, is
        // named "eldelio-update".
        switch (this.kind) {
            // The threads are not started here, and they keep the daemon status and priority of
            // the creating thread.
            case 1:
                return new Thread(runnable, "eldelio-runtime-lifecycle");
            case 2:
                return new Thread(runnable, "eldelio-control-sync");
            default:
                return new Thread(runnable, "eldelio-update");
        }
    }
}
