package unnamed;

import bridge.Bridge;

import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.eldelio.client.MainActivity;
import com.eldelio.client.TunService;

import kotlin.jvm.functions.Function0;

/**
 * kind 0 and 1 build a connection status from the bridge's sync or status reply. Kinds 2 to 4 do
 * nothing. Any other kind, including 5 from the no-argument constructor, starts the tunnel.
 */
public final class BridgeAction implements Function0 {
    public final byte kind;

    public BridgeAction(final RewardAdController controller, final ATRewardVideoAd aTRewardVideoAd) {
        this.kind = 4;
    }

    public BridgeAction() {
        this.kind = 5;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case (byte) 0:
                return MainActivity.buildConnectionStatus(SharedHelpers.parseIpcJson(Bridge.sync()));
            case (byte) 1:
                return MainActivity.buildConnectionStatus(SharedHelpers.parseIpcJson(Bridge.status()));
            case (byte) 2:
            case (byte) 3:
            case (byte) 4:
                return UnitValue.INSTANCE;
            default:
                if (TunService.state.startTunnel() != null) {
                    // Only the caller that flips startedFlag from false to true submits the
                    // monitor task.
                    if (TunService.startedFlag.compareAndSet(false, true)) {
                        TunService.monitorExecutor.execute(new ServiceTask((byte) 1));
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
