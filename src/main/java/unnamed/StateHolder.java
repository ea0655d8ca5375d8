/*
 * Holds a single volatile _state field whose Unsafe offset is found once in the static block, so
 * other code can read and swap it atomically.
 */
package unnamed;

public final class StateHolder {
   public static final long STATE_OFFSET;
   private volatile Object _state;

   static {
      try {
         STATE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(StateHolder.class.getDeclaredField("_state"));
      } catch (Throwable thrown) {
         // A failed field lookup is rethrown unchanged.
         throw rethrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
