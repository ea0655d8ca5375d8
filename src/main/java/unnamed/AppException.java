package unnamed;

/**
 * Unchecked application exception, so callers need not declare it in throws clauses.
 */
public final class AppException extends RuntimeException {
   public AppException() {
   }

   public AppException(String message) {
      super(message);
   }

   public AppException(String message, Throwable cause) {
      super(message, cause);
   }
}
