/*
 * Unchecked exception that carries only a message and no cause.
 */
package unnamed;

public final class InternalRuntimeException extends RuntimeException {
   public InternalRuntimeException(String message) {
      super(message);
   }
}
