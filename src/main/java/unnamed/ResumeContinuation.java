/*
 * Continuation frame for SuspendWorker: invokeSuspend stores the result, sets the sign bit of
 * label, and calls execute again with a null first argument and this frame.
 */
package unnamed;

public final class ResumeContinuation extends ContinuationImpl {
    public int label;
    public ExecutionScope scope;
    public Object result;
    public final SuspendWorker worker;

    public ResumeContinuation(SuspendWorker suspendWorker, ContinuationImpl completion) {
        super(completion);
        this.worker = suspendWorker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.worker.execute(null, this);
    }
}
