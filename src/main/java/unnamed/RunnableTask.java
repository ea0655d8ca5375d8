/*
 * Runs a wrapped Runnable as a TimedTask with the stored delay and listener. toString shows the
 * runnable's simple class name, its identity hash, the delay and the listener.
 */
package unnamed;

public final class RunnableTask extends TimedTask {
    public final Runnable runnable;

    public RunnableTask(Runnable run, long delay, TaskListener listener) {
        super(delay, listener);
        this.runnable = run;
    }

    @Override
    public final void run() {
        try {
            this.runnable.run();
        } finally {
            // getClass serves only as a null check. A null listener throws NullPointerException
            // after the runnable, replacing any exception it threw.
            this.listener.getClass();
        }

    }

    @Override
    public final String toString() {
        return "Task[" + this.runnable.getClass().getSimpleName() + '@' + MainThread.identityHash(this.runnable) + ", " + this.delayMillis + ", " + this.listener + ']';
    }
}
