package unnamed;

import bridge.Bridge;
import bridge.RuntimeStop;

import com.eldelio.client.TunService;

import java.util.concurrent.atomic.AtomicReference;

public final class ServiceStopTask2 implements Runnable {
    public final TunService service;
    public final RuntimeStop stopper;
    public final String errorMessage;
    public final StopTransition callback;
    public final VpnErrorType state;
    public final boolean notifyOnStop;

    public ServiceStopTask2(TunService service2, RuntimeStop stopper2, String errorMessage2, StopTransition callback2,
                            VpnErrorType state2, boolean notifyOnStop2) {
        this.service = service2;
        this.stopper = stopper2;
        this.errorMessage = errorMessage2;
        this.callback = callback2;
        this.state = state2;
        this.notifyOnStop = notifyOnStop2;
    }

    @Override
    public final void run() {
        TunService service2 = this.service;
        RuntimeStop stopper2 = this.stopper;
        String errorMessage3 = this.errorMessage;
        StopTransition callback2 = this.callback;
        VpnErrorType state2 = this.state;
        boolean notifyOnStop2 = this.notifyOnStop;
        AtomicReference serviceRef = TunService.currentService;
        Object stopResult;
        try {
            // Without a specific stopper, the global Bridge.stop() is used.
            if (stopper2 == null) {
                Bridge.stop();
            } else {
                stopper2.stop();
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
            errorMessage3 = message;
        }
        StateMachine machine = TunService.state;
        long localTransition = callback2.generation;
        Throwable transitionFailure = stopFailure;
        VpnErrorType transitionError = transitionFailure != null ? VpnErrorType.FAILED : state2;
        boolean changed;
        synchronized (machine) {
            // The state changes only if no newer transition has started since this task was built.
            // The recorded transition must still match and the machine must still be STOPPING;
            // otherwise the state is left alone.
            changed = localTransition == machine.generation && machine.state == ConnectionState.STOPPING;
            if (changed) {
                machine.state = ConnectionState.STOPPED;
                // An empty message keeps the previous error text and category.
                if (errorMessage3.length() > 0) {
                    machine.message = errorMessage3;
                    machine.errorReason = transitionError;
                }
            }
        }
        // Listeners are notified even when nothing changed. The follow-up task is posted to the
        // main handler only after a real change.
        service2.notifyListeners();
        if (changed) {
            service2.mainHandler.post(new ServiceStopTask(callback2, notifyOnStop2, service2));
        }
    }
}
