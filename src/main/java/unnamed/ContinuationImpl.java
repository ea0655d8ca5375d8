/*
 * Continuation base that pairs a coroutine context with a lazily built intercepted form of itself.
 * intercepted() asks the context's interceptor for a wrapper once and caches it.
 * releaseIntercepted() hands that wrapper back and swaps in a marker. The context is fixed at
 * construction.
 */
package unnamed;

public abstract class ContinuationImpl extends BaseContinuation {
    private transient Continuation intercepted;
    private final CoroutineContext _context;

    public ContinuationImpl(Continuation continuation) {
        // Takes the context from the completion continuation; with a null continuation the context
        // is null and getContext will throw.
        this(continuation, continuation != null ? continuation.getContext() : null);
    }

    @Override
    public CoroutineContext getContext() {
        CoroutineContext coroutineContext = this._context;
        // Fails with NullPointerException when no context was supplied.
        coroutineContext.getClass();
        return coroutineContext;
    }

    public final Continuation intercepted() {
        Continuation continuation = this.intercepted;
        // Only the first call builds the wrapper; later calls return the cached one. If the
        // context has no interceptor, or the interceptor returns null, the continuation itself is
        // used and cached.
        if (continuation == null) {
            ContextElement contextElement = getContext().get(Identity.INTERCEPTOR_KEY);
            if (contextElement == null || (continuation = ((Interceptor) contextElement).interceptContinuation(this)) == null) {
                continuation = this;
            }
            this.intercepted = continuation;
        }
        return continuation;
    }

    @Override
    public void releaseIntercepted() {
        Continuation continuation = this.intercepted;
        // Nothing is released when no wrapper was built or the cached value is this object. The
        // marker set afterwards is neither null nor this, so a later intercepted() returns the
        // marker and does not ask the interceptor again.
        if (!(continuation == null || continuation == this)) {
            ContextElement contextElement = getContext().get(Identity.INTERCEPTOR_KEY);
            // The interceptor must still be in the context at release time; if it is missing, this
            // throws.
            contextElement.getClass();
            ((Interceptor) contextElement).releaseInterceptedContinuation(continuation);
        }
        this.intercepted = Unintercepted.INSTANCE;
    }

    public ContinuationImpl(Continuation continuation, CoroutineContext coroutineContext) {
        super(continuation);
        this._context = coroutineContext;
    }
}
