/*
 * Wraps a coroutine continuation and records, in a thread-local, a context and the value it
 * replaced, so afterResume can put the thread's context back. The constructor adds
 * ContextKey.INSTANCE when the context lacks it, and saves the context when the continuation's
 * interceptor is not a Dispatcher. afterResume first restores any saved entry, then resumes the
 * continuation under an updated context and restores it afterwards.
 */
package unnamed;

public final class ThreadLocalCoroutine extends CoroutineBase {
    private volatile boolean threadLocalIsSet;
    public final ThreadLocal<MapEntry> threadLocal = new ThreadLocal<>();

    public ThreadLocalCoroutine(CoroutineFrame cont, ExecutionContext cc) {
        super(cont, cc.get(ContextKey.INSTANCE) == null ? cc.plus(ContextKey.INSTANCE) : cc);
        Object newThreadContext = cont.getContext().get(InterceptorKey.KEY);
        if (!(newThreadContext instanceof Dispatcher)) {
            Object oldValue = Closeables.updateContext(cc, null);
            Closeables.restoreContext(cc, oldValue);
            this.saveThreadContext(cc, oldValue);
        }
    }

    public final boolean restoreThreadContext() {
        // Returns false only when a context was saved and the thread-local has since been cleared
        // on this thread. The thread-local is removed in every case.
        var wasUndispatched = this.threadLocalIsSet && this.threadLocal.get() == null;
        this.threadLocal.remove();
        return !wasUndispatched;
    }

    public final void saveThreadContext(ExecutionContext context, Object oldValue) {
        // The volatile flag lets afterResume skip the thread-local lookup when nothing was ever
        // saved.
        this.threadLocalIsSet = true;
        this.threadLocal.set(new MapEntry(context, oldValue));
    }

    @Override
    public final void afterResume(Object res) {
        if (this.threadLocalIsSet) {
            MapEntry entry = this.threadLocal.get();

            if (entry != null) {
                Closeables.restoreContext((ExecutionContext) entry.context, entry.state);
            }

            this.threadLocal.remove();
        }

        Object arg = MainThread.unwrapResult(res);
        CoroutineFrame cont = this.continuation;
        ExecutionContext context = cont.getContext();
        ThreadLocalCoroutine local = null;
        Object oldValue = Closeables.updateContext(context, null);
        // NO_UPDATE means the context was not changed, so no caller frame is looked up and the
        // restore below has nothing to undo.
        if (oldValue != Closeables.NO_UPDATE) {
            local = CoreUtilsKt.resumeCallerFrame(cont, context, oldValue);
        }

        try {
            this.continuation.resumeWith(arg);
        } finally {
            // When a caller frame exists, the context is restored only if that frame's
            // restoreThreadContext returns true. Otherwise it is restored unconditionally, even if
            // resumeWith throws.
            if (local != null) {
                if (local.restoreThreadContext()) {
                    Closeables.restoreContext(context, oldValue);
                }
            } else {
                Closeables.restoreContext(context, oldValue);
            }
        }
    }

}
