/*
 * Pairs a cancelled flag for each bridge with one static worker shared by every CancelQueue.
 */
package unnamed;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One bridge's gate to the update worker. cancelled is read and written only while holding this
 * object's monitor; once set, the bridge submits nothing more. The worker is one thread shared by
 * all bridges, so update calls run one at a time and in order; its queue holds one waiting call,
 * and a call beyond that is rejected.
 */
public final class CancelQueue {
    /**
     * Core and maximum size are both 1, so the single thread stays alive. Because no rejection
     * handler is given, the default one is used and a rejected call throws
     * RejectedExecutionException to the submitter.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1), new WorkerThreadFactory((byte) 3));

    public boolean cancelled;
}
