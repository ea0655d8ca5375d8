/*
 * Suspend lambda that runs block in a fixed order. The first resume calls block with receiver and
 * itself as the continuation. A second resume returns its result. Any later resume fails with
 * "This coroutine had already completed".
 */
package unnamed;

import kotlin.jvm.functions.Function2;

public final class BuilderCoroutine extends SuspendLambda {
    /**
     * 0 means not started, 1 means block was invoked, 2 means done.
     */
    public byte state;

    public final Function2 block;

    public final Continuation receiver;

    public BuilderCoroutine(Continuation owner, Continuation receiver, Function2 block) {
        super(owner);
        this.block = block;
        this.receiver = receiver;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        byte currentState = this.state;
        if (currentState != 0) {
            if (currentState == 1) {
                this.state = (byte)2;
                ObjectsUtil.throwOnFailure(result);
                return result;
            }
            Preconditions.throwIllegalState("This coroutine had already completed");
            return null;
        }
        this.state = (byte)1;
        ObjectsUtil.throwOnFailure(result);
        Function2 function2 = this.block;
        function2.getClass();
        // Checks that block takes exactly two arguments before the call.
        SharedHelpers.checkFunctionArity(2, function2);
        return function2.invoke(this.receiver, this);
    }
}
