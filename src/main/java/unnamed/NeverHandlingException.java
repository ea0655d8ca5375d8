package unnamed;

public final class NeverHandlingException extends SupervisorBase {
   @Override
   public final boolean handlesException(Throwable throwable) {
      return false;
   }

   public NeverHandlingException(ParentJob parentJob) {
      super(parentJob);
   }
}
