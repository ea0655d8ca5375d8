/*
 * Runnable base carrying its submission time and TaskContext, both of which can be changed later.
 */
package unnamed;

public abstract class TimedTask implements Runnable {
   public long submissionTime;
   public TaskContext taskContext;

   public TimedTask(long submissionTime, TaskContext taskContext) {
      this.submissionTime = submissionTime;
      this.taskContext = taskContext;
   }
}
