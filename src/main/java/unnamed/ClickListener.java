/*
 * Forwards a click, with the clicked view, to one of three static methods of its dw target, picked
 * by kind: 0 calls h, 1 calls l, and any other value calls k.
 */
package unnamed;

import android.view.View;

import com.dalrilor.fusion.dw;

public final class ClickListener implements View.OnClickListener {
   public final byte kind;
   public final dw target;

   public ClickListener(dw target, byte kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0:
            dw owner = this.target;
            dw.h(owner, view);
            break;
         case 1:
            owner = this.target;
            dw.l(owner, view);
            break;
         default:
            owner = this.target;
            dw.k(owner, view);
      }
   }
}
