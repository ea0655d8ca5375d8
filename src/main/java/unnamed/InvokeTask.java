/*
 * Lets a Function0 be passed wherever a Runnable is expected.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

/**
 * Runnable around a Function0. Kinds 0 and 1 invoke it on the running thread.
 */
public final class InvokeTask implements Runnable {
   public final byte kind;
   public final Function0 action;

   public InvokeTask(Function0 action, byte kind) {
      this.kind = kind;
      this.action = action;
   }

   @Override
   public final void run() {
      // A kind other than 0 or 1 matches no case, so run returns without invoking the action.
      switch (this.kind) {
         case 0:
            Function0 callback = this.action;
            callback.invoke();
            break;
         case 1:
            callback = this.action;
            callback.invoke();
            break;
      }
   }
}
