package unnamed;

/**
 * Disposable hook that reports whether it handles a given throwable.
 */
public interface ExceptionFilter extends Disposable {
   boolean handles(Throwable cause);
}
