/*
 * An IllegalStateException subtype that carries a message and a cause.
 */
package unnamed;

public final class StateException extends IllegalStateException {
   public StateException(String message, Throwable cause) {
      super(message, cause);
   }
}
