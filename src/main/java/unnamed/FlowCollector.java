/*
 * The receiving side of a flow; values arrive one at a time through emit.
 */
package unnamed;

public interface FlowCollector {
    /**
     * Takes one value together with the caller's continuation handle.
     */
    Object emit(Object value, Continuation continuation);
}
