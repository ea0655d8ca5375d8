/*
 * Gives each thread its own event loop, created on first request and cached in a ThreadLocal.
 */
package unnamed;

public abstract class CurrentThreadHolder {
    public static final ThreadLocal<ThreadEventLoop> perThread;

    public static ThreadEventLoop current() {
        final ThreadLocal<ThreadEventLoop> perThread = CurrentThreadHolder.perThread;
        ThreadEventLoop localLoop = perThread.get();
        // The first call on a thread wraps that thread in a new ThreadHolder. Later calls on the
        // same thread return that instance.
        if (localLoop == null) {
            localLoop = new ThreadHolder(Thread.currentThread());
            perThread.set(localLoop);
        }

        return localLoop;
    }

    static {
        perThread = new ThreadLocal<ThreadEventLoop>();
    }
}
