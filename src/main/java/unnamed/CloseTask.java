package unnamed;

public final class CloseTask implements Runnable {
   public final byte kind;
   public final RewardVideoController target;

   public CloseTask(RewardVideoController target, byte kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      // Kinds 0 and 1 both poll. Any other kind finishes with "closed", but throws
      // NullPointerException first if host is null.
      switch(this.kind) {
      case 0:
         this.target.poll();
         return;
      case 1:
         this.target.poll();
         return;
      default:
         this.target.host.getClass();
         this.target.finish("closed");
         return;
      }
   }
}
