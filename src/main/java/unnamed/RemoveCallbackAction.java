/*
 * One-argument function that removes the stored ScheduledTask from the wrapper's handler, whatever
 * Throwable it receives, and returns Unit.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class RemoveCallbackAction extends LambdaBase implements Function1 {
   public final HandlerWrapper wrapper;
   public final ScheduledTask callback;

   public RemoveCallbackAction(HandlerWrapper handler, ScheduledTask callback) {
      super(1);
      this.wrapper = handler;
      this.callback = callback;
   }

   @Override
   public final Object invoke(Object value) {
      // A non-Throwable argument fails this cast; null passes.
      Throwable cause = (Throwable)value;
      this.wrapper.handler.removeCallbacks(this.callback);
      return Unit.INSTANCE;
   }
}
