/*
 * Continuation that runs a two-argument suspending block once, passing the stored receiver and
 * itself, and tracks progress in label. The first resume sets label to 1 and invokes the block. If
 * the block suspends, the next resume sets label to 2 and returns the delivered result. Any later
 * resume throws IllegalStateException.
 */
package unnamed;

import kotlin.jvm.functions.Function2;

public final class SuspendInvoker extends ContinuationBase {
   public byte label;
   public final Function2 block;
   public final SuspendContinuation receiver;

   public SuspendInvoker(SuspendContinuation completion, SuspendContinuation receiver, Function2 block) {
      super(completion);
      this.block = block;
      this.receiver = receiver;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      byte state = this.label;
      if(state != 0) {
         if(state == 1) {
            this.label = 2;
            ObjectUtils.throwOnFailure(result);
            return result;
         } else {
            Preconditions.throwIllegalStateMessage("This coroutine had already completed");
            return null;
         }
      } else {
         this.label = 1;
         ObjectUtils.throwOnFailure(result);
         Function2 function = this.block;
         function.getClass();
         Closeables.checkFunctionArity(2, function);
         return function.invoke(this.receiver, this);
      }
   }
}
