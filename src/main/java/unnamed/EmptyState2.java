/*
 * A SessionState that is never active and always reports empty; getSelf returns this same object
 * and toString keeps the RemovableItem text.
 */
package unnamed;

public final class EmptyState2 extends RemovableItem implements SessionState {
   @Override
   public final EmptyState2 getSelf() {
      return this;
   }

   @Override
   public final boolean isActive() {
      return false;
   }

   @Override
   public final String toString() {
      return super.toString();
   }

   @Override
   public final boolean isEmpty() {
      return true;
   }
}
