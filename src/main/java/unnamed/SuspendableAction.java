/*
 * Declares a single operation that takes a FlowCollector and a continuation and returns an untyped
 * result.
 */
package unnamed;

public interface SuspendableAction {
    Object invokeWith(FlowCollector flowCollector, ContinuationImpl continuationImpl);
}
