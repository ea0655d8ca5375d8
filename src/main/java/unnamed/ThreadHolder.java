/*
 * An event loop whose getThread returns the thread given at construction.
 */
package unnamed;

public final class ThreadHolder extends EventLoopBase {
   public final Thread thread;

   public ThreadHolder(Thread thread) {
      this.thread = thread;
   }

   @Override
   public final Thread getThread() {
      return this.thread;
   }
}
