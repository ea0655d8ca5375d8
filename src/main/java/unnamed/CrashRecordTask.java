package unnamed;

import android.net.Network;

import bridge.Bridge;

/**
 * The debounced network-change check that NetworkMonitorState posts: it applies a pending network
 * reset for the monitor's current callback. The target is the NetworkMonitorState and the value
 * its NetworkChangeCallback.
 */
public final class CrashRecordTask implements Runnable {
    public final byte kind;
    public final Object target;
    public final Object value;
    public final long timestamp;

    /**
     * General constructor. The default kind expects a NetworkMonitorState target and a
     * NetworkChangeCallback value.
     */
    public CrashRecordTask(Object target, long timestamp, Object value, byte kind) {
        this.kind = kind;
        this.target = target;
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                NetworkMonitorState appRulesTracker = (NetworkMonitorState) this.target;
                long timestamp = this.timestamp;
                NetworkChangeCallback trackingRule = (NetworkChangeCallback) this.value;
                // Nothing happens unless the tunnel of this generation is still running.
                if (appRulesTracker.validator.isRunning(timestamp)) {
                    Boolean pendingFlag;
                    Network network;
                    synchronized (appRulesTracker.lock) {
                        // The task is stale if a newer generation or a different callback was
                        // registered after it was posted, and then it does nothing.
                        if (timestamp != appRulesTracker.callbackId || appRulesTracker.networkCallback != trackingRule) {
                            return;
                        }
                        pendingFlag = appRulesTracker.validated;
                        if (pendingFlag == null) {
                            return;
                        }
                        // Clearing the flag under the lock means the pending reset is consumed by
                        // at most one task.
                        appRulesTracker.validated = null;
                        network = appRulesTracker.network;
                    }
                    boolean booleanValue = pendingFlag;
                    // The reset runs outside the lock; any failure stops this generation.
                    try {
                        // A false flag skips the bridge reset, but the connection refresh still
                        // runs when a network was recorded.
                        if (booleanValue) {
                            Bridge.resetNetwork();
                        }
                        if (network != null) {
                            appRulesTracker.clock.invoke();
                        }
                    } catch (Throwable e) {
                        // The failure is reported with the same timestamp that selected this
                        // reset.
                        String message = e.getMessage();
                        appRulesTracker.reportIfCurrent(timestamp, trackingRule, message == null ? "VPN 状态监控失败" : message);
                    }
                }
                return;
            }
        }
    }
}
