/*
 * Combines disposal with a yes-or-no answer for a cancellation cause.
 */
package unnamed;

/**
 * Disposable hook that reports whether it handles a given throwable.
 */
public interface ChildHandle extends Disposable {
   boolean childCancelled(Throwable cause);
}
