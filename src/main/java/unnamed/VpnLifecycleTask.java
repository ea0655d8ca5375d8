package unnamed;

import bridge.Bridge;

import com.eldelio.client.TunService;

/**
 * Runs one of three jobs chosen by kind. Kinds 0 and 1 take an AppRulesTracker as target; the
 * TunService constructor sets kind 2, which falls to the default branch and runs the start
 * sequence.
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
            case (byte) 0: {
                AppRulesTracker appRulesTracker = (AppRulesTracker) this.target;
                long sessionId = this.sessionId;
                Object result;
                try {
                    // Any Throwable from refresh goes to handleRefreshFailure instead of escaping
                    // run().
                    appRulesTracker.refresh(sessionId);
                    result = UnitValue.INSTANCE;
                } catch (Throwable error) {
                    result = new FailureResult(error);
                }
                Throwable failure = ResultCompanion.exceptionOrNull(result);
                if (failure != null) {
                    appRulesTracker.handleRefreshFailure(sessionId, failure);
                }
                return;
            }
            case (byte) 1: {
                AppRulesTracker appRulesTracker = (AppRulesTracker) this.target;
                long sessionId = this.sessionId;
                TunnelStateStore stateStore = appRulesTracker.stateStore;
                // A session that is no longer running is cancelled here and never touches the
                // bridge.
                if (!stateStore.isRunning(sessionId)) {
                    appRulesTracker.cancel(sessionId);
                    return;
                }
                try {
                    Bridge.syncControl();
                    // Running state is checked again because it can change while syncControl runs.
                    // Connection loss is reported only for a session that is still running.
                    if (stateStore.isRunning(sessionId) && !Bridge.canConnect()) {
                        appRulesTracker.onConnectionLost.invoke(sessionId, null);
                    }
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            }
            default: {
                long sessionId = this.sessionId;
                TunService tunService = (TunService) this.target;
                TunnelStateStore stateStore = TunService.state;
                // Start work goes ahead only while this session is still STARTING; a stopped or
                // replaced session exits silently.
                if (!stateStore.isStarting(sessionId)) {
                    return;
                }
                boolean integrityFailure = false;
                String preferences;
                try {
                    tunService.restoreConnection();
                    preferences = Bridge.preferences();
                } catch (Throwable error) {
                    String message = error.getMessage();
                    String failureMessage = message == null ? "无法读取 VPN 启动配置" : message;
                    TunnelStateStore failedStore = TunService.state;
                    // The error counts as an integrity failure if it is an IntegrityCheckException
                    // or TamperDetectedException, or if its message equals the fixed integrity
                    // literal.
                    boolean notify = failedStore.fail(error instanceof IntegrityCheckException
                            || error instanceof TamperDetectedException
                            || ObjectsUtil.areEqual(error.getMessage(), "客户端完整性验证失败，请安装官方版本")
                            ? true : integrityFailure, failureMessage, sessionId);
                    tunService.postStateRefresh();
                    // postStatus runs only when fail() returns true and the session is still
                    // current. postStateRefresh always runs before it.
                    if (notify && failedStore.isCurrent(sessionId)) {
                        tunService.postStatus(sessionId);
                    }
                    return;
                }
                // Checked again because the session may have ended while restoreConnection or
                // preferences() ran.
                if (stateStore.isStarting(sessionId)) {
                    Object result;
                    try {
                        tunService.connectTunnel(preferences);
                        result = UnitValue.INSTANCE;
                    } catch (Throwable error) {
                        result = new FailureResult(error);
                    }
                    Throwable failure = ResultCompanion.exceptionOrNull(result);
                    if (failure != null) {
                        if (failure instanceof IntegrityCheckException || failure instanceof TamperDetectedException
                                || ObjectsUtil.areEqual(failure.getMessage(), "客户端完整性验证失败，请安装官方版本")) {
                            integrityFailure = true;
                        }
                        String fallbackMessage = "隧道运行时启动失败";
                        TunnelStateStore failedStore = TunService.state;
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
                            Throwable cleanupError = ResultCompanion.exceptionOrNull(stopResult);
                            if (cleanupError != null) {
                                // A failed stop is kept as a suppressed exception. Both messages
                                // are joined into one, e.g. start "A" and cleanup "B" give
                                // "A；清理失败：B", with fallbacks when either message is null.
                                ThrowableUtils.addSuppressed(failure, cleanupError);
                                String startMessage = failure.getMessage();
                                String cleanupMessage = cleanupError.getMessage();
                                failure = new IllegalStateException(MessageFormatter.concat(
                                        startMessage == null ? "隧道运行时启动失败" : startMessage,
                                        "；清理失败：",
                                        cleanupMessage == null ? "未知错误" : cleanupMessage), failure);
                            }
                            String message = failure.getMessage();
                            boolean notify = failedStore.fail(integrityFailure, message != null ? message : fallbackMessage, sessionId);
                            tunService.postStateRefresh();
                            if (notify && failedStore.isCurrent(sessionId)) {
                                tunService.postStatus(sessionId);
                                return;
                            }
                            return;
                        }
                        tunService.postStateRefresh();
                        return;
                    }
                    TunnelStateStore runningStore = TunService.state;
                    ServiceState runningState = null;
                    // Moves STARTING to RUNNING under the store lock, only when the store's
                    // sessionId still matches. A session that lost the race leaves runningState
                    // null.
                    synchronized (runningStore) {
                        if (sessionId == runningStore.sessionId && runningStore.state == ServiceState.STARTING) {
                            runningState = runningStore.state = ServiceState.RUNNING;
                        }
                    }
                    if (runningState == null) {
                        tunService.postStateRefresh();
                        return;
                    }
                    boolean monitoring;
                    Throwable monitorError = null;
                    try {
                        monitoring = tunService.startMonitoring(sessionId);
                    } catch (Throwable error) {
                        monitoring = false;
                        monitorError = error;
                        ((AppRulesTracker) tunService.appRulesTracker.getValue()).cancel(sessionId);
                    }
                    if (monitoring) {
                        // The follow-up runnable is posted to the main handler only when
                        // startMonitoring returned true.
                        tunService.mainHandler.post(new ServiceRunnable(tunService, sessionId, runningState, null, (byte) 1));
                    }
                    if (monitorError != null) {
                        String message = monitorError.getMessage();
                        TunService.shutdownVpn(tunService, false, message == null ? "VPN 状态监控启动失败" : message, null, 12);
                        return;
                    } else {
                        tunService.postStateRefresh();
                        return;
                    }
                }
                return;
            }
        }
    }

    public VpnLifecycleTask(AppRulesTracker appRulesTracker, long sessionId, byte kind) {
        this.kind = kind;
        this.target = appRulesTracker;
        this.sessionId = sessionId;
    }
}
