/*
 * Supplies values lazily through Function0. Kind 0 builds a NetworkMonitorState wired to
 * TunService's shared state machine and both executors. It hands that monitor a kind 1 provider,
 * so the ConnectivityManager is fetched only when the monitor invokes it.
 */
package unnamed;

import android.net.ConnectivityManager;

import com.eldelio.client.TunService;

import kotlin.jvm.functions.Function0;

/**
 * TunService's lazily built network monitor. Kind 0 builds the monitor: checks and the debounced
 * reset on the runtime executor, the control sync on the background executor, a connection
 * refresh after a reset, and stops reported through the service. Kind 1 gives the monitor its
 * ConnectivityManager.
 */
public final class MonitorProvider implements Function0 {
    public final TunService service;
    public final byte kind;

    public MonitorProvider(TunService service, byte kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (kind == 0) {
            // The nested provider shares this service. Any kind other than 0 takes the
            // ConnectivityManager branch below.
            return new NetworkMonitorState(new MonitorProvider(service, (byte) 1), TunService.state,
                    TunService.runtimeExecutor, TunService.backgroundExecutor, new BridgeAction(),
                    new LambdaInvoker(service, (byte) 1));
        }
        return service.getSystemService(ConnectivityManager.class);
    }
}
