/*
 * A list operation that swings an affected node's NEXT link from this op to either the new node or
 * the saved successor. The choice depends on prepare's outcome. prepare lets it go ahead only
 * while the job's state is still owner.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class ListNodeOp extends NodeOp {
   /**
    * The successor to restore or to link after node; the success path in complete reads it without
    * a null check.
    */
   public RemovableItem next;
   public final JobImpl job;
   public final SessionState owner;
   public final AddedNode node;

   public ListNodeOp(AddedNode node, JobImpl job, SessionState owner) {
      super();
      this.job = job;
      this.owner = owner;
      this.node = node;
   }

   @Override
   public final void complete(Object affected, Object failure) {
      RemovableItem affectedNode = (RemovableItem)affected;
      boolean success;
      if (failure == null) {
         success = true;
      } else {
         success = false;
      }

      // Success: the affected node points to node, and node is then linked to next. Failure: the
      // affected node points back to next.
      RemovableItem newNode = this.node;
      RemovableItem update;
      if (success) {
         update = newNode;
      } else {
         update = this.next;
      }

      // If the failure path has no successor saved, the link is left as it is.
      if (update != null) {
         AtomicReferenceFieldUpdater nextUpdater = RemovableItem.NEXT;

         do {
            // Retries only while the affected node still points at this op; once another thread
            // has replaced it, the loop ends without writing.
            if (nextUpdater.compareAndSet(affectedNode, this, update)) {
               if (success) {
                  RemovableItem next = this.next;
                  next.getClass();
                  newNode.linkNext(next);
               }
               break;
            }
         } while(nextUpdater.get(affectedNode) == this);

      }
   }

   @Override
   public final OpResult prepare(Object affected) {
      RemovableItem affectedNode = (RemovableItem)affected;
      // Returning null lets the operation proceed; CONDITION_FALSE makes it fail.
      if (this.job.getState() == this.owner) {
         return null;
      }
      return ObjectsUtil.CONDITION_FALSE;
   }
}
