/*
 * After a stop transition, either restarts the tunnel service or schedules it to stop itself. A
 * restart happens only when the shared state machine is still on the transition's generation, is
 * STOPPED, and has a pending restart request. That request is cleared under the machine's lock, so
 * only one task can consume it.
 */
package unnamed;

import com.eldelio.client.TunService;

public final class ServiceStopTask implements Runnable {
    public final StopTransition transition;
    public final boolean notifyStop;
    public final TunService service;

    public ServiceStopTask(StopTransition stopTransition, boolean notifyStop, TunService tunService) {
        this.transition = stopTransition;
        this.notifyStop = notifyStop;
        this.service = tunService;
    }

    @Override
    public final void run() {
        final StopTransition stopTransition = this.transition;
        boolean notifyStop = this.notifyStop;
        final TunService tunService = this.service;
        StateMachine stateMachine = TunService.state;
        final long generation = stopTransition.generation;
        boolean restart = true;
        synchronized (stateMachine) {
            long currentGeneration = stateMachine.generation;
            // A mismatched generation marks this task as stale, and restartRequested is then left
            // untouched.
            if ((generation != currentGeneration) || (stateMachine.state != ConnectionState.STOPPED) || !stateMachine.restartRequested) {
                restart = false;
            } else {
                stateMachine.restartRequested = false;
            }
        }
        if (restart) {
            TunService currentService = (TunService) TunService.currentService.get();
            // If no current service is registered, the consumed restart request does nothing and
            // no stop is scheduled either.
            if (currentService != null) {
                currentService.start();
                return;
            }
        } else if (notifyStop) {
            // The stop is scheduled with the transition's generation, not the machine's current
            // one.
            tunService.scheduleStopSelf(stopTransition.generation);
        }
    }
}
