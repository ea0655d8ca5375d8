package unnamed;

import bridge.Bridge;

import com.eldelio.client.MainActivity;
import com.eldelio.client.TunService;

import kotlin.jvm.functions.Function0;

/**
 * kind 0 and 1 build a connection status from the bridge's sync or status reply. Kind 2 (a banner
 * deeplink) does nothing. Any other kind, including 5 from the no-argument constructor, refreshes
 * a running tunnel's connection, one refresh at a time.
 */
public final class BridgeAction implements Function0 {
    public final byte kind;

    public BridgeAction() {
        this.kind = 5;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case (byte) 0:
                return MainActivity.applyServiceState(SharedHelpers.parseIpcJson(Bridge.sync()));
            case (byte) 1:
                return MainActivity.applyServiceState(SharedHelpers.parseIpcJson(Bridge.status()));
            case (byte) 2:
                return UnitValue.INSTANCE;
            default:
                if (TunService.state.getRunningGeneration() != null) {
                    // Only the caller that flips runtimeFlag from false to true submits the
                    // refresh.
                    if (TunService.runtimeFlag.compareAndSet(false, true)) {
                        TunService.backgroundExecutor.execute(new ServiceTask((byte) 1));
                    }
                }

                return UnitValue.INSTANCE;
        }
    }

    public BridgeAction(final MainActivity activity, final byte kind) {
        this.kind = kind;
    }

    public BridgeAction(final Object first, final Object second, final boolean flag, final byte kind) {
        this.kind = kind;
    }
}
