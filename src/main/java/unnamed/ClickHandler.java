/*
 * Click listener that forwards the clicked view to one of two methods of the same
 * RvDoubleTaskIncentiveTaskView: kind 0 calls b, and every other value calls c.
 */
package unnamed;

import android.view.View;

import com.belrenor.china.formatbusiness.ui.RvDoubleTaskIncentiveTaskView;

public final class ClickHandler implements View.OnClickListener {
   public final byte kind;
   public final RvDoubleTaskIncentiveTaskView target;

   public ClickHandler(RvDoubleTaskIncentiveTaskView target, byte kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onClick(View view) {
      if (this.kind != 0) {
         this.target.c(view);
      } else {
         this.target.b(view);
      }
   }
}
