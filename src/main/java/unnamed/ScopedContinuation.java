/*
 * A scoped continuation that keeps a per-thread (context, state) pair. On error resume, that pair
 * is restored before the delegate runs, and the context is switched and restored around the
 * delegate's resumeWith.
 */
package unnamed;

public final class ScopedContinuation extends SuspendWrapper {
   public final ThreadLocal threadStateToRecover = new ThreadLocal();
   private volatile boolean threadLocalIsSet;

   public ScopedContinuation(Continuation delegate, CoroutineContext context) {
      // SingletonContextElement is added only when missing, so it never appears twice.
      super(delegate, context.get(SingletonContextElement.INSTANCE) == null ? context.plus(SingletonContextElement.INSTANCE) : context);
      // With no interceptor on the delegate, the context is entered and at once restored, and the
      // returned state is saved for a later resume.
      if (!(delegate.getContext().get(ContextKeys.INTERCEPTOR) instanceof ContinuationInterceptor)) {
         Object state = ObjectsUtil.updateContext(context, null);
         ObjectsUtil.restoreContext(context, state);
         this.saveContext(context, state);
      }

   }

   /**
    * Returns false only when the flag is set and this thread's slot is empty. Every other case
    * returns true, including when the flag is unset.
    */
   public final boolean isContextLost() {
      boolean cleared;
      if (this.threadLocalIsSet && this.threadStateToRecover.get() == null) {
         cleared = true;
      } else {
         cleared = false;
      }

      // Clears this thread's slot on every call, so a second call after a save sees an empty slot.
      this.threadStateToRecover.remove();
      return cleared ^ true;
   }

   public final void saveContext(CoroutineContext context, Object state) {
      this.threadLocalIsSet = true;
      this.threadStateToRecover.set(new ValuePair(context, state));
   }

   @Override
   public final void resumeWithError(Object state) {
      // The saved context is restored first, and the slot is cleared so it is not restored twice.
      if (this.threadLocalIsSet) {
         ValuePair saved = (ValuePair)this.threadStateToRecover.get();
         if (saved != null) {
            ObjectsUtil.restoreContext((CoroutineContext)saved.first, saved.second);
         }

         this.threadStateToRecover.remove();
      }

      Object result = SharedHelpers.toResult(state);
      Continuation delegate = this.delegate;
      CoroutineContext context = delegate.getContext();
      Object oldState = ObjectsUtil.updateContext(context, null);
      ScopedContinuation completion;
      // NO_ELEMENTS means nothing was installed, so no completion is looked up and oldState is
      // restored directly.
      if (oldState != ObjectsUtil.NO_ELEMENTS) {
         completion = Utils.updateCompletion(delegate, context, oldState);
      } else {
         completion = null;
      }

      try {
         this.delegate.resumeWith(result);
      } finally {
         // Runs in finally so the context is restored even if resumeWith throws. A completion that
         // returns false skips the restore.
         if (completion == null || completion.isContextLost()) {
            ObjectsUtil.restoreContext(context, oldState);
         }

      }

   }
}
