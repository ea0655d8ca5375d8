package unnamed;

/**
 * Continuation that records its resume value, marks label, and re-enters CommonUtil.runSuspend.
 */
public final class SuspendContinuation extends ContinuationBase {
    public SuspendOwner owner;
    public FlowSource flow;
    public Object result;
    public int label;

    public SuspendContinuation(final ContinuationRef parent) {
        super(parent);
    }

    @Override
    public Object invokeSuspend(Object outcome) {
        this.result = outcome;
        // ORing Integer.MIN_VALUE sets only the sign bit; label 2 becomes 0x80000002.
        this.label |= Integer.MIN_VALUE;
        return CommonUtil.runSuspend(null, this);
    }
}
