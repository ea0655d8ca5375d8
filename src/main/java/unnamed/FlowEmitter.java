/*
 * Passes each emitted value to the delegate of the SharedCollector behind source. It returns the
 * suspension marker when the delegate suspends and the unit value otherwise.
 */
package unnamed;

public final class FlowEmitter implements FlowCollector {
    public final CollectorRef source;

    public FlowEmitter(CollectorRef collectorRef) {
        this.source = collectorRef;
    }

    public final Object emit(Object obj, Continuation continuation) {
        Object collect = ((SharedCollector) this.source).delegate.collect(obj, (ContinuationImpl) continuation);
        return collect == SuspendMarkers.COROUTINE_SUSPENDED ? collect : UnitValue.INSTANCE;
    }
}
