package unnamed;

/**
 * Continuation that stores the value it is resumed with and re-enters its state machine's proceed
 * with itself.
 */
public final class StateMachineContinuation extends ContinuationBase {
    public final StateMachine machine;
    public Object result;
    public int label;
    public SuspendContext context;

    public StateMachineContinuation(final StateMachine machine, final ContinuationBase parent) {
        super(parent);
        this.machine = machine;
    }

    @Override
    public Object invokeSuspend(final Object outcome) {
        this.result = outcome;
        // Sets the top bit while keeping the low bits, so label 1 becomes 0x80000001.
        this.label |= Integer.MIN_VALUE;
        return this.machine.proceed(null, this);
    }
}
