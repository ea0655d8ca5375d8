/*
 * Holds one int constant, NONE, which is set to 0 when the class initialises.
 */
package unnamed;

public abstract class Constants extends DispatcherBase {
   public static final int NONE;

   static {
      NONE = 0;
   }
}
