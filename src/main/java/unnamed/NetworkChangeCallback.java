package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.Objects;

/**
 * Events count only while monitor.isCurrentLocked(requestId, this) holds, so a callback from an earlier
 * request cannot change state. All reads and writes are done under monitor.lock.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    public final NetworkMonitorState monitor;
    public final long requestId;

    public NetworkChangeCallback(NetworkMonitorState monitor, long requestId) {
        this.monitor = monitor;
        this.requestId = requestId;
    }

    @Override
    public final void onAvailable(Network network) {
        if (network == null) {
            throw new NullPointerException("network");
        }
        NetworkMonitorState currentMonitor = this.monitor;
        long currentRequestId = this.requestId;
        synchronized (currentMonitor.lock) {
            if (!currentMonitor.isCurrentLocked(currentRequestId, this)) {
                return;
            }

            boolean same = Objects.equals(currentMonitor.network, network);
            // Nothing changes when the same network is already connected. pendingReset becomes true
            // only when the network differs from the stored one.
            if (!(currentMonitor.connected && same)) {
                currentMonitor.pendingReset = Boolean.valueOf(!same);
                currentMonitor.connected = true;
                currentMonitor.network = network;
                currentMonitor.scheduleCheck(currentRequestId, this);
            }
        }
    }

    @Override
    public final void onLost(Network network) {
        if (network == null) {
            throw new NullPointerException("network");
        }
        NetworkMonitorState currentMonitor = this.monitor;
        long currentRequestId = this.requestId;
        synchronized (currentMonitor.lock) {
            // Losing a network other than the stored one is ignored.
            if (currentMonitor.isCurrentLocked(currentRequestId, this) && Objects.equals(currentMonitor.network, network)) {
                currentMonitor.network = null;
                currentMonitor.pendingReset = Boolean.TRUE;
                currentMonitor.scheduleCheck(currentRequestId, this);
            }
        }
    }
}
