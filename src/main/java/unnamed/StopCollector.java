/*
 * Stores an emitted value in holder, then throws an EscapeException tagged with itself, which ends
 * collection after the first value.
 */
package unnamed;

public final class StopCollector implements MethodCall2 {
   public final ObjectHolder holder;

   public StopCollector(ObjectHolder holder) {
      this.holder = holder;
   }

   @Override
   public final Object emit(Object value, Continuation continuation) {
      this.holder.value = value;
      throw new EscapeException(this);
   }
}
