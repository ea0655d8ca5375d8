/*
 * Keeps the suspended state of AsyncOperation.perform between resumptions. label holds the resume
 * point, and the remaining fields are storage that perform reads and writes across suspensions.
 */
package unnamed;

public final class PerformContinuation extends k3 {
    public final AsyncOperation owner;
    public int label;
    public Object resultValue;
	public Object firstValue;
	public AsyncOperation first;
	public b6 second;
	public OperationStep third;
	public q7 fourth;
	
    @Override
    public final Object invokeSuspend(Object obj) {
        // The resumed value is stored here for perform to read when it continues.
        this.resultValue = obj;
        // Setting the sign bit marks label so perform can tell a resumption from a first call; the
        // lower bits keep the resume point.
        this.label |= Integer.MIN_VALUE;
        // perform is re-entered with null and this continuation. Its return value is passed on:
        // COROUTINE_SUSPENDED when it suspends, otherwise its result.
        return this.owner.perform(null, this);
    }
    
    public PerformContinuation(AsyncOperation operation, k3 completion) {
        super(completion);
        this.owner = operation;
    }
}
