/*
 * Tracks whether something is running, meaning attached, active and not closed, and notifies
 * listeners when that changes. Each setter records the old running state, updates its flag, and
 * calls every listener only when running flips. Listeners are copied to a list first, so adding or
 * removing a listener during notification does not disturb the loop. Once closed is true, both
 * setters ignore their input.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class ObservableState {
   public boolean attached;
   public boolean active;
   public boolean closed;
   public final LinkedHashSet listeners = new LinkedHashSet();

   public final boolean isRunning() {
      boolean running;
      if(this.attached && this.active && !this.closed) {
         running = true;
      } else {
         running = false;
      }

      return running;
   }

   /**
    * The setter of attached, with the same rules as setActive.
    */
   public final void setVisible(boolean attached) {
      if(!this.closed) {
         boolean wasRunning = this.isRunning();
         this.attached = attached;
         if(this.isRunning() != wasRunning) {
            for (Function0 listener : (List<Function0>) CollectionsKt.toList(this.listeners)) {
               listener.invoke();
            }
         }
      }
   }

   public final void setActive(boolean active) {
      if(!this.closed) {
         boolean wasRunning = this.isRunning();
         this.active = active;
         if(this.isRunning() != wasRunning) {
            for (Function0 listener : (List<Function0>) CollectionsKt.toList(this.listeners)) {
               listener.invoke();
            }
         }

      }
   }
}
