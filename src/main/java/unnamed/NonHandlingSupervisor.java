/*
 * A supervisor over the given parent job whose handlesException always returns false, declining
 * every throwable.
 */
package unnamed;

public final class NonHandlingSupervisor extends SupervisorBase {
   @Override
   public final boolean handlesException(Throwable throwable) {
      return false;
   }

   public NonHandlingSupervisor(ParentJob parentJob) {
      super(parentJob);
   }
}
