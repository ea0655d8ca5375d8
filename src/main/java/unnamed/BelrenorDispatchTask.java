/*
 * Captures a handler, an item and a text so that one handler call can run later, wherever the
 * Runnable is posted.
 */
package unnamed;

import com.belrenor.k2.d;
import com.belrenor.o2.a;

/**
 * Runnable that defers one handler call with the stored item and text; kind 0 calls b, any other
 * kind calls a.
 */
public final class BelrenorDispatchTask implements Runnable {
   public final byte kind;
   public final a handler;
   public final d item;
   public final String text;

   public BelrenorDispatchTask(a handler, d item, String text, byte kind) {
      this.kind = kind;
      this.handler = handler;
      this.item = item;
      this.text = text;
   }

   @Override
   public final void run() {
      // kind is fixed at construction, so every run of one task calls the same method with the
      // same arguments. Only 0 selects b.
      switch (this.kind) {
         case 0:
            a target = this.handler;
            d value = this.item;
            String message = this.text;
            target.b(value, message);
            break;
         default:
            target = this.handler;
            value = this.item;
            message = this.text;
            target.a(value, message);
            break;
      }
   }
}
