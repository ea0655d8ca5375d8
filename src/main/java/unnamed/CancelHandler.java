/*
 * Adapts one of three cancellation actions to both CancellationHandler and Function1, chosen by
 * kind: cancel a ScheduledFuture, dispose a DisposableHandle, or forward the cause to another
 * function. invoke casts its argument to Throwable, delegates to handle and returns the shared
 * unit value. toString names the chosen action.
 */
package unnamed;

import java.util.concurrent.ScheduledFuture;

import kotlin.jvm.functions.Function1;

public final class CancelHandler implements CancellationHandler, Function1 {
   public final byte kind;
   public final Object target;

   public CancelHandler(Object target, byte kind) {
      this.kind = kind;
      this.target = target;
   }

   public final void handle(Throwable cause) {
      switch(this.kind) {
      case 0:
         // The future is cancelled only when a cause is given, and a task already running is not
         // interrupted.
         if (cause != null) {
            ((ScheduledFuture)this.target).cancel(false);
         }
         return;
      case 1:
         ((DisposableHandle)this.target).dispose();
         return;
      default:
         ((Function1)this.target).invoke(cause);
         return;
      }
   }

   @Override
   public final Object invoke(Object cause) {
      UnitValue unit = UnitValue.INSTANCE;
      switch(this.kind) {
      case 0:
         handle((Throwable)cause);
         return unit;
      case 1:
         handle((Throwable)cause);
         return unit;
      default:
         handle((Throwable)cause);
         return unit;
      }
   }

   @Override
   public final String toString() {
      byte kind = this.kind;
      Object target = this.target;
      switch(kind) {
      case 0:
         return "CancelFutureOnCancel[" + (ScheduledFuture)target + "]";
      case 1:
         return "DisposeOnCancel[" + (DisposableHandle)target + "]";
      default:
         // The wrapped function is shown by its class simple name plus the value getHexAddress
         // gives for this handler.
         return "InvokeOnCancel[" + ((Function1)target).getClass().getSimpleName() + "@" + NullableProperty.getHexAddress(this) + "]";
      }
   }
}
