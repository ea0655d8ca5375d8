/*
 * A coroutine bound to a delegate continuation, with two resume paths. Data resumes go through the
 * intercepted delegate as a cancellable resume. Error resumes call the delegate's resumeWith
 * directly on the current thread.
 */
package unnamed;

public class SuspendWrapper extends CoroutineBase implements StackFrame {
   public final Continuation delegate;

   public SuspendWrapper(Continuation delegate, CoroutineContext context) {
      super(context, true);
      this.delegate = delegate;
   }

   @Override
   public final StackFrame getCallerFrame() {
      Continuation delegate = this.delegate;
      // A delegate that is not a StackFrame ends the frame chain with null.
      return delegate instanceof StackFrame ? (StackFrame) delegate : null;
   }

   @Override
   public final boolean isScopedCoroutine() {
      return true;
   }

   @Override
   public void resumeWithData(Object state) {
      Continuation intercepted = Utils.intercepted(this.delegate);
      ObjectsUtil.resumeCancellable(SharedHelpers.toResult(state), intercepted);
   }

   @Override
   public void resumeWithError(Object state) {
      Continuation delegate = this.delegate;
      delegate.resumeWith(SharedHelpers.toResult(state));
   }
}
