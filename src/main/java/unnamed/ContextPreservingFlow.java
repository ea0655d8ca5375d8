/*
 * Wraps a FlowSource as a channel-based flow that also carries a coroutine context, a buffer
 * capacity and an overflow policy. With capacity -3, collect tries to avoid a channel. If adding
 * this.context leaves the collector's context unchanged, the source is collected directly. If only
 * the interceptor matches, collection runs undispatched in the combined context. In every other
 * case collection falls back to the base class. collectTo feeds the source into a ChannelCollector
 * over the given scope, and create rebuilds the flow around the same source.
 */
package unnamed;

public final class ContextPreservingFlow extends ChannelFlowBase {
   public final FlowSource flow;

   public ContextPreservingFlow(FlowSource flow, CoroutineContext context, int capacity, int onBufferOverflow) {
      super(context, capacity, onBufferOverflow);
      this.flow = flow;
   }

   @Override
   public final Object collect(MethodCall2 collector, ContextContinuation continuation) {
      // -3 is the only capacity that takes the shortcut paths; any other value goes straight to
      // super.collect.
      if(this.capacity == -3) {
         CoroutineContext collectContext = continuation.getContext();
         CoroutineContext newContext = collectContext.plus(this.context);
         // Equal contexts mean this.context adds nothing, so no context switch is needed.
         if(ObjectUtils.areEqual(newContext, collectContext)) {
            Object result = this.flow.collect(collector, continuation);
            // Any result other than the suspension marker is reported as Unit.
            return result == CoroutineSingletons.COROUTINE_SUSPENDED?result:Unit.INSTANCE;
         } else {
            KeyHolder interceptorKey = KeyHolder.interceptorKey;
            // When the interceptor entries match, the work stays on the current dispatcher and
            // only the context elements change.
            if(ObjectUtils.areEqual(newContext.get(interceptorKey), collectContext.get(interceptorKey))) {
               CoroutineContext currentContext = continuation.getContext();
               MethodCall2 target;
               // A ChannelCollector is passed through unchanged; any other collector is wrapped
               // together with the caller's current context.
               if(!(collector instanceof ChannelCollector)) {
                  target = new UndispatchedCollector(collector, currentContext);
               } else {
                  target = collector;
               }

               CollectBlock block = new CollectBlock(this, null, (byte) 1);
               Object result = MainThread.withContextUndispatched(newContext, target, Closeables.threadContextElements(newContext), block, continuation);
               return result == CoroutineSingletons.COROUTINE_SUSPENDED?result:Unit.INSTANCE;
            }
         }
      }

      Object result = super.collect(collector, continuation);
      return result == CoroutineSingletons.COROUTINE_SUSPENDED?result:Unit.INSTANCE;
   }

   @Override
   public final Object collectTo(ExecutionScope scope, SuspendContinuation continuation) {
      Object result = this.flow.collect(new ChannelCollector(scope), (ContextContinuation)continuation);
      return result == CoroutineSingletons.COROUTINE_SUSPENDED?result:Unit.INSTANCE;
   }

   @Override
   public final ChannelFlowBase create(CoroutineContext context, int capacity, int onBufferOverflow) {
      return new ContextPreservingFlow(this.flow, context, capacity, onBufferOverflow);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(this.flow);
      builder.append(" -> ");
      builder.append(super.toString());
      return builder.toString();
   }
}
