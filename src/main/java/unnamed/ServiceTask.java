/*
 * A Runnable whose level byte picks one of two service jobs. Level 0 sends the current connection
 * state to each listener. Any other level clears runtimeFlag and refreshes the bridge connection
 * when a running generation exists.
 */
package unnamed;

import bridge.Bridge;

import com.eldelio.client.TunService;

import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.jvm.functions.Function1;

public final class ServiceTask implements Runnable {
    public final byte level;

    public ServiceTask(byte level) {
        this.level = level;
    }

    @Override
    public final void run() {
        switch (level) {
            case 0: {
                ConnectionState connectionState = TunService.state.getState();
                // Failures are swallowed so one bad listener does not stop the rest, and the
                // copy-on-write set tolerates listeners changing during iteration.
                for (Function1 listener : (CopyOnWriteArraySet<Function1>) TunService.listeners) {
                    try {
                        listener.invoke(connectionState);
                    } catch (Throwable th) {
                    }
                }
                return;
            }
            default: {
                TunService.runtimeFlag.set(false);
                // Without a running generation there is nothing to refresh; a failing refresh is
                // ignored.
                if (TunService.state.getRunningGeneration() != null) {
                    try {
                        Bridge.refreshConnection();
                        return;
                    } catch (Throwable ignored) {
                        return;
                    }
                }
                return;
            }
        }
    }
}
