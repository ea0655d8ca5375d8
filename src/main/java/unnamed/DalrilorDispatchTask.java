/*
 * Defers one of four static calls on target to whichever thread runs this Runnable. op 0, 1 and 2
 * each pick a fixed method, and any other value picks the fourth.
 */
package unnamed;

public final class DalrilorDispatchTask implements Runnable {
   public final byte op;
   public final com.dalrilor.fusion.i0 target;

   public DalrilorDispatchTask(com.dalrilor.fusion.i0 target, byte op) {
      this.op = op;
      this.target = target;
   }

   @Override
   public final void run() {
      switch(this.op) {
      case 0:
         com.dalrilor.fusion.i0.r(this.target);
         return;
      case 1:
         com.dalrilor.fusion.i0.o(this.target);
         return;
      case 2:
         com.dalrilor.fusion.i0.p(this.target);
         return;
      default:
         com.dalrilor.fusion.i0.q(this.target);
         return;
      }
   }
}
