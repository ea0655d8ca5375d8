/*
 * Applies one debounced network reset for a single monitor generation. Under the monitor's lock it
 * checks that the posting generation and callback are still current, then takes and clears the
 * pending flag and reads the network. Outside the lock it may reset the bridge and refresh the
 * connection, and it reports any failure back through the monitor with the same generation and
 * callback.
 */
package unnamed;

import android.net.Network;

import bridge.Bridge;

/**
 * The debounced network-change check that NetworkMonitorState posts: it applies a pending network
 * reset for the monitor's current callback. The target is the NetworkMonitorState and the value
 * its NetworkChangeCallback.
 */
public final class NetworkCheckTask implements Runnable {
    public final byte kind;
    public final Object target;
    /**
     * The callback that was registered when the task was posted; it is compared by identity.
     */
    public final Object value;
    /**
     * The monitor's callbackId at posting time; a later mismatch marks the task stale.
     */
    public final long generation;

    /**
     * General constructor. The default kind expects a NetworkMonitorState target and a
     * NetworkChangeCallback value.
     */
    public NetworkCheckTask(Object target, long generation, Object value, byte kind) {
        this.kind = kind;
        this.target = target;
        this.generation = generation;
        this.value = value;
    }

    @Override
    public final void run() {
        // The switch has only a default case, so every kind value takes this path.
        switch (this.kind) {
            default: {
                NetworkMonitorState monitor = (NetworkMonitorState) this.target;
                long generation = this.generation;
                NetworkChangeCallback callback = (NetworkChangeCallback) this.value;
                // Nothing happens unless the tunnel of this generation is still running.
                if (monitor.tunnelState.isRunning(generation)) {
                    // The flag and network are copied out of the lock, so the bridge call and the
                    // refresh run without holding it.
                    Boolean pendingFlag;
                    Network network;
                    synchronized (monitor.lock) {
                        // The task is stale if a newer generation or a different callback was
                        // registered after it was posted, and then it does nothing.
                        if (generation != monitor.callbackId || monitor.networkCallback != callback) {
                            return;
                        }
                        pendingFlag = monitor.pendingReset;
                        if (pendingFlag == null) {
                            return;
                        }
                        // Clearing the flag under the lock means the pending reset is consumed by
                        // at most one task.
                        monitor.pendingReset = null;
                        // The network is read in the same locked step as the flag, so both values
                        // come from one consistent moment.
                        network = monitor.network;
                    }
                    // The reset runs outside the lock; any failure stops this generation.
                    try {
                        // A false flag skips the bridge reset, but the connection refresh still
                        // runs when a network was recorded.
                        if (pendingFlag) {
                            Bridge.resetNetwork();
                        }
                        if (network != null) {
                            // A throw from connectionRefresh is caught below in the same way as a
                            // reset failure.
                            monitor.connectionRefresh.invoke();
                        }
                    } catch (Throwable e) {
                        // The failure is reported with the same generation that selected this
                        // reset.
                        String message = e.getMessage();
                        // A null exception message falls back to fixed text, so reportIfCurrent
                        // always receives a non-null message.
                        monitor.reportIfCurrent(generation, callback, message == null ? "VPN 状态监控失败" : message);
                    }
                }
                return;
            }
        }
    }
}
