/*
 * Abstract hook that subclasses implement to deliver a value within a given DispatchContext.
 */
package unnamed;

public abstract class ValueDispatcher {
    public abstract void dispatch(Object value, DispatchContext context);
}
