/*
 * Links a held job to the node's owner in both directions. The owner's cancellation flows down to
 * the job, and a question about a child's cancellation goes up to the owner.
 */
package unnamed;

public final class ChildHandleNode extends JobNode implements ChildHandle {
   public final JobImpl job;

   public ChildHandleNode(JobImpl job) {
      this.job = job;
   }

   @Override
   public final boolean childCancelled(Throwable cause) {
      // The owner decides whether a child's cancellation is handled.
      return this.getOwner().childCancelled(cause);
   }

   @Override
   public final void onCancel(Throwable cause) {
      JobImpl job = this.job;
      JobImpl owner = this.getOwner();
      // Tells the held job that its parent, the owner, was cancelled.
      job.parentCancelled(owner);
   }

   @Override
   public final Object invoke(Object cause) {
      this.onCancel((Throwable)cause);
      return UnitValue.INSTANCE;
   }
}
