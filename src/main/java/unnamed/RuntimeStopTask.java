/*
 * Stops the tunnel runtime and then moves the shared state machine from STOPPING to STOPPED, but
 * only if the transition that scheduled this stop is still the latest. The stop outcome is
 * captured as a result value rather than thrown, and a failure overrides the error text and
 * category. Listeners always hear about the attempt. A ServiceStopTask is posted to the main
 * handler only when the state actually changed.
 */
package unnamed;

import bridge.Bridge;
import bridge.RuntimeStop;

import com.eldelio.client.TunService;

public final class RuntimeStopTask implements Runnable {
    public final TunService service;
    public final RuntimeStop stopper;
    public final String errorMessage;
    /**
     * Its generation is compared with the machine's generation to detect a newer transition.
     */
    public final StopTransition transition;
    public final VpnErrorType errorType;
    /**
     * This flag is passed through unchanged to ServiceStopTask.
     */
    public final boolean notifyOnStop;

    public RuntimeStopTask(TunService service, RuntimeStop stopper, String errorMessage, StopTransition transition,
                           VpnErrorType errorType, boolean notifyOnStop) {
        this.service = service;
        this.stopper = stopper;
        this.errorMessage = errorMessage;
        this.transition = transition;
        this.errorType = errorType;
        this.notifyOnStop = notifyOnStop;
    }

    @Override
    public final void run() {
        TunService service = this.service;
        RuntimeStop stopper = this.stopper;
        String errorMessage = this.errorMessage;
        StopTransition transition = this.transition;
        VpnErrorType errorType = this.errorType;
        boolean notifyOnStop = this.notifyOnStop;
        // Every throwable from the stop, including errors, is turned into a FailureResult so that
        // the state update below always runs.
        Object stopResult;
        try {
            // Without a specific stopper, the global Bridge.stop() is used.
            if (stopper == null) {
                Bridge.stop();
            } else {
                stopper.stop();
            }
            stopResult = UnitValue.INSTANCE;
        } catch (Throwable th) {
            stopResult = new FailureResult(th);
        }
        Throwable stopFailure = FailureResult.exceptionOrNull(stopResult);
        // A failed stop replaces the given error text with the exception message, or a fixed
        // fallback when the message is null. The error category then becomes FAILED.
        if (stopFailure != null) {
            String message = stopFailure.getMessage();
            if (message == null) {
                message = "隧道运行时停止失败";
            }
            errorMessage = message;
        }
        StateMachine machine = TunService.state;
        long localTransition = transition.generation;
        Throwable transitionFailure = stopFailure;
        // Example: a stop that throws turns any requested category into FAILED, while a clean stop
        // keeps the given errorType.
        VpnErrorType transitionError = transitionFailure != null ? VpnErrorType.FAILED : errorType;
        boolean changed;
        // Locking on the machine itself makes the check and the writes one step for any other code
        // that locks the same object.
        synchronized (machine) {
            // The state changes only if no newer transition has started since this task was built.
            // The recorded transition must still match and the machine must still be STOPPING;
            // otherwise the state is left alone.
            changed = localTransition == machine.generation && machine.state == ConnectionState.STOPPING;
            if (changed) {
                machine.state = ConnectionState.STOPPED;
                // An empty message keeps the previous error text and category.
                if (errorMessage.length() > 0) {
                    machine.message = errorMessage;
                    machine.errorReason = transitionError;
                }
            }
        }
        // Listeners are notified even when nothing changed. The follow-up task is posted to the
        // main handler only after a real change.
        service.notifyListeners();
        if (changed) {
            // ServiceStopTask receives the same transition and flag that this task was built with.
            service.mainHandler.post(new ServiceStopTask(transition, notifyOnStop, service));
        }
    }
}
