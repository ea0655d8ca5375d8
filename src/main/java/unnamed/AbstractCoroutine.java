/*
 * Base for a coroutine that is also its own job. Construction links it to the parent job found in
 * the incoming context and builds its context from that parent context plus itself. Completion
 * comes through resumeWith: a failure is wrapped as an exceptional completion, and the job is
 * moved to completing once. Unless it had already completed, the outcome is forwarded through
 * afterResume. onResumed then sends the final state to the onCancelled or onSuccess hooks, which
 * do nothing unless overridden, and startCoroutine launches a block according to a dispatch mode.
 */
package unnamed;

import kotlin.jvm.functions.Function2;

public abstract class AbstractCoroutine extends JobRef implements Continuation, CoroutineScope {
    public final CoroutineContext context;

    public AbstractCoroutine(CoroutineContext parentContext, boolean active) {
        super(active);
        // The parent is looked up under the job key of the incoming context, and the cast means
        // any element stored there must be a Job.
        initParentJob((Job) parentContext.get(Identity.JOB_KEY));
        // The resulting context holds the parent context's elements plus this coroutine, and the
        // three context getters return this one stored value.
        context = parentContext.plus(this);
    }

    @Override
    public final CoroutineContext getContext() {
        return context;
    }

    @Override
    public final CoroutineContext getCoroutineContext() {
        return context;
    }

    @Override
    public final String cancellationMessage() {
        return getClass().getSimpleName() + " was cancelled";
    }

    @Override
    public final void resumeWith(Object result) {
        // A non-null cause means the result carries a failure, and it is rewrapped as an
        // exceptional completion with false as its second argument.
        Throwable cause = NullChecks.exceptionOrNull(result);
        Object wrapped = makeCompletingOnce(cause != null ? new ExceptionalCompletion(cause, false) : result);
        // COMPLETING_ALREADY means an earlier completion won, so a second resume is ignored and
        // afterResume is not called again.
        if (wrapped == SharedStates.COMPLETING_ALREADY) {
            return;
        }
        afterResume(wrapped);
    }

    @Override
    public final void onResumed(Object rawResult) {
        if (rawResult instanceof ExceptionalCompletion) {
            ExceptionalCompletion capture = (ExceptionalCompletion) rawResult;
            // The handled flag is read with a volatile read through its field offset, and any
            // nonzero value counts as handled.
            onCancelled(capture.cause, UnsafeAccess.UNSAFE.getIntVolatile(capture, ExceptionalCompletion.HANDLED_OFFSET) != 0);
            return;
        }
        onSuccess(rawResult);
    }

    public void onCancelled(Throwable throwable, boolean handled) {}

    public void onSuccess(Object result) {}

    public final void startCoroutine(int dispatchMode, AbstractCoroutine receiver, Function2 block) {
        // The mode goes through decrementNonZero before the switch. Its result selects the action:
        // 0 starts the block directly, 2 creates it, intercepts it and resumes it with Unit, 3
        // runs it on the current thread, and 1 does nothing. Any other value throws
        // UnknownStateError.
        switch (CommonUtils.decrementNonZero(dispatchMode)) {
            case 0:
                FlowUtilsKt.startCoroutine(block, receiver, this);
                break;
            case 2:
                SharedStates.intercepted(SharedStates.createCoroutine(receiver, this, block)).resumeWith(Unit.INSTANCE);
                break;
            case 3: {
                // Run the block in the current thread until its first suspension
                Object result;
                try {
                    CoroutineContext ctx = context;
                    // The thread context is switched to this coroutine's context for the call and
                    // restored in the finally block, even when the block throws.
                    Object o = SharedStates.updateThreadContext(ctx, null);
                    try {
                        SharedStates.checkFunctionArity(2, block);
                        result = block.invoke(receiver, this);
                    } finally {
                        SharedStates.restoreThreadContext(ctx, o);
                    }
                } catch (Throwable t) {
                    // An exception thrown synchronously by the block completes the coroutine as
                    // failed instead of escaping to the caller.
                    resumeWith(new FailureResult(t));
                    break;
                }
                // COROUTINE_SUSPENDED means the block will resume this continuation itself later,
                // and any other return value is taken as the immediate result.
                if (result != SuspendState.COROUTINE_SUSPENDED) {
                    resumeWith(result);
                }
                break;
            }
            case 1:
                break;
            default:
                throw new UnknownStateError();
        }
    }

    @Override
    public final void handleException(UnknownStateError exception) {
        SharedStates.handleCoroutineException(context, exception);
    }

    @Override
    public final String nameString() {
        return super.nameString();
    }
}
