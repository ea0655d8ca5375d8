package unnamed;

import android.net.Network;

import bridge.Bridge;

import com.eldelio.client.TunService;

import kotlin.ExceptionsKt;

/**
 * TunService's start task: the TunService constructor sets kind 2, which falls to the default
 * branch and runs the start sequence.
 */
public final class VpnLifecycleTask implements Runnable {
    public final byte kind;
    public final long sessionId;
    public final Object target;

    public VpnLifecycleTask(long sessionId, TunService tunService) {
        this.kind = 2;
        this.sessionId = sessionId;
        this.target = tunService;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                long sessionId = this.sessionId;
                TunService tunService = (TunService) this.target;
                StateMachine stateStore = TunService.state;
                // Start work goes ahead only while this session is still STARTING; a stopped or
                // replaced session exits silently.
                if (!stateStore.isStarting(sessionId)) {
                    return;
                }
                String preferences;
                try {
                    tunService.ensureControlReady();
                    preferences = Bridge.preferences();
                } catch (Throwable error) {
                    String message = error.getMessage();
                    String failureMessage = message == null ? "无法读取 VPN 启动配置" : message;
                    StateMachine failedStore = TunService.state;
                    // The failure kind comes from failureKindOf: RECOVERY for setup and integrity
                    // failures, FAILED otherwise.
                    boolean notify = failedStore.markStartFailed(sessionId, failureMessage, TunService.failureKindOf(error));
                    tunService.notifyListeners();
                    // scheduleStopSelf runs only when markStartFailed returns true and the session
                    // is still the stopped one. notifyListeners always runs before it.
                    if (notify && failedStore.isStopped(sessionId)) {
                        tunService.scheduleStopSelf(sessionId);
                    }
                    return;
                }
                // Checked again because the session may have ended while ensureControlReady or
                // preferences() ran.
                if (stateStore.isStarting(sessionId)) {
                    Object result;
                    // The network the tunnel was established on is handed to the monitor.
                    Network network = null;
                    try {
                        network = tunService.establishTunnel(preferences);
                        result = UnitValue.INSTANCE;
                    } catch (Throwable error) {
                        result = new FailureResult(error);
                    }
                    Throwable failure = FailureResult.exceptionOrNull(result);
                    if (failure != null) {
                        // The kind is taken before a cleanup failure wraps the start failure.
                        VpnErrorType failureKind = TunService.failureKindOf(failure);
                        String fallbackMessage = "隧道运行时启动失败";
                        StateMachine failedStore = TunService.state;
                        // The bridge is stopped only if this session is still STARTING; otherwise
                        // only a state refresh is posted.
                        if (failedStore.isStarting(sessionId)) {
                            Object stopResult;
                            try {
                                Bridge.stop();
                                stopResult = UnitValue.INSTANCE;
                            } catch (Throwable stopError) {
                                stopResult = new FailureResult(stopError);
                            }
                            Throwable cleanupError = FailureResult.exceptionOrNull(stopResult);
                            if (cleanupError != null) {
                                // A failed stop is kept as a suppressed exception. Both messages
                                // are joined into one, e.g. start "A" and cleanup "B" give
                                // "A；清理失败：B", with fallbacks when either message is null.
                                ExceptionsKt.addSuppressed(failure, cleanupError);
                                String startMessage = failure.getMessage();
                                String cleanupMessage = cleanupError.getMessage();
                                failure = new IllegalStateException(CommonUtils.concatThreeStrings(
                                        startMessage == null ? "隧道运行时启动失败" : startMessage,
                                        "；清理失败：",
                                        cleanupMessage == null ? "未知错误" : cleanupMessage), failure);
                            }
                            String message = failure.getMessage();
                            boolean notify = failedStore.markStartFailed(sessionId, message != null ? message : fallbackMessage, failureKind);
                            tunService.notifyListeners();
                            if (notify && failedStore.isStopped(sessionId)) {
                                tunService.scheduleStopSelf(sessionId);
                                return;
                            }
                            return;
                        }
                        tunService.notifyListeners();
                        return;
                    }
                    StateMachine runningStore = TunService.state;
                    ConnectionState runningState = null;
                    // Moves STARTING to RUNNING under the store lock, only when the store's
                    // generation still matches. A session that lost the race leaves runningState
                    // null.
                    synchronized (runningStore) {
                        if (sessionId == runningStore.generation && runningStore.state == ConnectionState.STARTING) {
                            runningState = runningStore.state = ConnectionState.RUNNING;
                        }
                    }
                    if (runningState == null) {
                        tunService.notifyListeners();
                        return;
                    }
                    boolean monitoring;
                    Throwable monitorError = null;
                    try {
                        monitoring = tunService.startNetworkMonitor(sessionId, network);
                    } catch (Throwable error) {
                        monitoring = false;
                        monitorError = error;
                        tunService.stopNetworkMonitor(sessionId);
                    }
                    if (monitoring) {
                        // The follow-up runnable is posted to the main handler only when
                        // startNetworkMonitor returned true.
                        tunService.mainHandler.post(new BackgroundTask(tunService, sessionId, runningState, null, (byte) 1));
                    }
                    if (monitorError != null) {
                        String message = monitorError.getMessage();
                        TunService.stop(tunService, false, message == null ? "VPN 状态监控启动失败" : message, null, 12);
                        return;
                    } else {
                        tunService.notifyListeners();
                        return;
                    }
                }
                return;
            }
        }
    }
}
