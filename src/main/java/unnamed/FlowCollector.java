package unnamed;

public interface FlowEmitter {
    /**
     * Takes one value together with the caller's continuation handle.
     */
    Object emit(Object value, ContinuationHandle continuation);
}
