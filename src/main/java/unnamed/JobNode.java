/*
 * Lock-free list node tied to a JobRef, also callable as a one-argument function. dispose detaches
 * it: if the job's state is this very node, the state is swapped to Closeables.EMPTY; if the state
 * is a ScopeProvider with a non-null scope, the node marks itself removed so the list unlinks it.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

import sun.misc.Unsafe;

public abstract class JobNode extends BaseValue implements Job, ScopeProvider, Function1 {
   /**
    * Must be set before dispose or toString, which read it through getJob.
    */
   public JobRef job;

   @Override
   public final CoroutineScope getScope() {
      return null;
   }

   @Override
   public final void dispose() {
      JobRef job = this.getJob();
      while(true) {
         Object state = job.state();
         // Any other state that is not a node needs no work.
         if (!(state instanceof JobNode)) {
            if (state instanceof ScopeProvider && ((ScopeProvider)state).getScope() != null) {
               // Unlink this node from its list by marking it as removed.
               while(true) {
                  Object next = this.nextResolved();
                  if (next instanceof RemovedMarker) {
                     return;
                  }

                  // A node linked only to itself is in no list.
                  if (next == this) {
                     return;
                  }

                  BaseValue nextNode = (BaseValue)next;
                  // Reuses the successor's cached marker, creating it on first use.
                  RemovedMarker removed = (RemovedMarker)UnsafeAccess.UNSAFE.getObjectVolatile(nextNode, BaseValue.REMOVED_OFFSET);
                  if (removed == null) {
                     removed = new RemovedMarker(nextNode);
                     BaseValue.REMOVED_UPDATER.lazySet(nextNode, removed);
                  }

                  Unsafe unsafe;
                  long offset;
                  do {
                     unsafe = UnsafeAccess.UNSAFE;
                     offset = BaseValue.NEXT_OFFSET;
                     // With the marker in next, this node counts as removed; the successor's
                     // nextLive unlinks it, and a lost swap rereads next.
                     if (unsafe.compareAndSwapObject(this, offset, next, removed)) {
                        nextNode.nextLive();
                        return;
                     }
                  } while(unsafe.getObjectVolatile(this, offset) == next);
               }
            }

            return;
         }

         // The state is another single node, so nothing is detached.
         if (state != this) {
            break;
         }

         StateMarker empty = Closeables.EMPTY;
         Unsafe unsafe;
         long offset;
         do {
            unsafe = UnsafeAccess.UNSAFE;
            offset = JobRef.STATE_OFFSET;
            // A lost swap rereads the state and tries again.
            if (unsafe.compareAndSwapObject(job, offset, state, empty)) {
               return;
            }
         } while(unsafe.getObjectVolatile(job, offset) == state);
      }
   }

   public final JobRef getJob() {
      JobRef job = this.job;
      if (job == null) {
         ObjectUtils.uninitialized("job");
         throw null;
      } else {
         return job;
      }
   }

   public abstract void onCancelled(Throwable cause);

   @Override
   public final String toString() {
      return this.getClass().getSimpleName() + '@' + MainThread.addressOf(this) + "[job@" + MainThread.addressOf(this.getJob()) + ']';
   }

   @Override
   public final boolean isEnabled() {
      return true;
   }
}
