/*
 * Scheduled entry that stores its expiration time and, when run, resumes the continuation on the
 * given event loop through dispatchResume.
 */
package unnamed;

public final class ResumeTask extends ScheduledTask {
    public final EventLoop eventLoop;
    public final CancellableContinuation continuation;

    public ResumeTask(EventLoop eventLoop, long expirationTime, CancellableContinuation continuation) {
        this.eventLoop = eventLoop;
        this.time = expirationTime;
        this.index = -1;
        this.continuation = continuation;
    }

    @Override
    public final void run() {
        this.continuation.dispatchResume(this.eventLoop);
    }

    @Override
    public final String toString() {
        // Appends the continuation's text to the base task's text.
        return new StringBuilder(super.toString()).append(this.continuation).toString();
    }
}
