/*
 * Presents a Source as a flow that has a current value. collect and getValue cast source to
 * Producer and delegate to it, and fuse passes the buffering parameters to ObjectUtils.fuse.
 * collect returns COROUTINE_SUSPENDED whatever the producer's collect returns.
 */
package unnamed;

public final class ValueFlowAdapter implements Collectable, Flow, Buffered {
   public final Source source;

   public ValueFlowAdapter(Source source) {
      this.source = source;
   }

   @Override
   public final Flow fuse(CoroutineContext context, int capacity, int onBufferOverflow) {
      return ObjectUtils.fuse(this, context, capacity, onBufferOverflow);
   }

   @Override
   public final Object collect(MethodCall2 collector, ContinuationImpl continuation) {
      ((Producer)this.source).collect(collector, continuation);
      return CoroutineSingletons.COROUTINE_SUSPENDED;
   }

   @Override
   public final Object getValue() {
      return ((Producer)this.source).getValue();
   }
}
