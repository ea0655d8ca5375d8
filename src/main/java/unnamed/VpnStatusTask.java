/*
 * Runs one step of watching the VPN bridge for a given generation and callback, chosen by kind.
 * Kind 0 reports the bridge's stop reason or a lost connection. Kind 1 syncs control state and,
 * when connecting is no longer possible, queues a kind-2 task on the owner's scheduler. Any other
 * kind reports a lost connection directly. Each step first checks that the owner still treats this
 * generation and callback as current, so tasks from a replaced monitor do nothing.
 */
package unnamed;

import bridge.Bridge;

import kotlin.text.StringsKt;

public final class VpnStatusTask implements Runnable {
    public final byte kind;
    public final NetworkMonitorState owner;
    public final long generation;
    public final NetworkChangeCallback target;

    public VpnStatusTask(NetworkMonitorState owner, long generation, NetworkChangeCallback target, byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
        this.target = target;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        NetworkChangeCallback target = this.target;
        long generation = this.generation;
        NetworkMonitorState owner = this.owner;
        switch (kind) {
            case 0:
                // Report the bridge's stop reason, or a lost connection
                if (owner.isCurrent(generation, target)) {
                    try {
                        String stoppedReason = Bridge.stoppedReason();
                        String trimmed = StringsKt.trim((CharSequence) stoppedReason).toString();
                        // A reason that is empty after trimming counts as none. The step then
                        // checks connectivity instead, and a failed check is reported with a null
                        // reason.
                        if (trimmed.length() > 0) {
                            owner.reportIfCurrent(generation, target, trimmed);
                        } else if (!Bridge.canConnect()) {
                            owner.reportIfCurrent(generation, target, null);
                        }
                    } catch (Throwable throwable) {
                        String message = throwable.getMessage();
                        // A failure while querying the bridge is itself reported, with a fixed
                        // fallback text when the exception has no message.
                        owner.reportIfCurrent(generation, target, message == null ? "VPN 状态监控失败" : message);
                    }
                }
                return;
            case 1:
                // Sync control state, then check connectivity on the executor
                if (owner.isCurrent(generation, target)) {
                    try {
                        Bridge.syncControl();
                        // Currency is checked again after syncControl, so a monitor replaced
                        // during that call queues no check.
                        if (owner.isCurrent(generation, target) && !Bridge.canConnect()) {
                            owner.scheduler.execute(new VpnStatusTask(owner, generation, target, (byte) 2));
                        }
                    } catch (Throwable ignored) {
                    }
                }
                return;
            default:
                // Unlike kind 0, bridge failures here are swallowed and nothing is reported.
                try {
                    if (owner.isCurrent(generation, target) && !Bridge.canConnect()) {
                        owner.reportIfCurrent(generation, target, null);
                    }
                } catch (Throwable ignored) {
                }
                return;
        }
    }
}
