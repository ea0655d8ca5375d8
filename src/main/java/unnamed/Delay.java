/*
 * Single-method contract that schedules a continuation to resume after timeMillis.
 */
package unnamed;

public interface Delay {
    void scheduleResumeAfterDelay(long timeMillis, CancellableContinuation continuation);
}
