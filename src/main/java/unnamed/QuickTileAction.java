package unnamed;

import android.content.Intent;
import android.net.VpnService;

import com.eldelio.app.R;
import com.eldelio.client.QuickSettingsTileService;
import com.eldelio.client.TunService;

import java.util.concurrent.Semaphore;

import kotlin.jvm.functions.Function0;

/**
 * Kind selects the action run against the receiver. The tile cases show an interim state first and
 * roll it back if the service call fails.
 */
public final class QuickTileAction extends ReflectedFunction implements Function0 {
    public final byte kind;

    public QuickTileAction(int i, Object obj, Class cls, String str, String str2, int i2, byte b2) {
        super(i, obj, cls, str, str2, i2);
        this.kind = b2;
    }

    @Override
    public final Object invoke() {
        byte b2 = this.kind;
        UnitValue unit = UnitValue.INSTANCE;
        switch (b2) {
            case 0: {
                QuickSettingsTileService quickSettingsTileService = (QuickSettingsTileService) this.receiver;
                int i = QuickSettingsTileService.stability;
                quickSettingsTileService.getClass();
                // Shows "disconnecting" before the stop request, so the tile reacts at once.
                quickSettingsTileService.showPresentation(new QuickTilePresentation(TileState.UNAVAILABLE, R.string.quick_tile_disconnecting));
                Object stopResult;
                try {
                    stopResult = quickSettingsTileService.startService(new Intent(quickSettingsTileService, TunService.class).setAction("com.eldelio.STOP"));
                } catch (Throwable th) {
                    stopResult = new FailureResult(th);
                }
                // If the stop request throws, this clears the pending state and redraws, so the
                // tile is not left stuck as disconnecting.
                if (NullChecks.exceptionOrNull(stopResult) != null) {
                    quickSettingsTileService.resetPending();
                    quickSettingsTileService.refresh();
                }
                return unit;
            }
            case 1: {
                int i = QuickSettingsTileService.stability;
                ((QuickSettingsTileService) this.receiver).refresh();
                return unit;
            }
            case 2: {
                QuickSettingsTileService quickSettingsTileService2 = (QuickSettingsTileService) this.receiver;
                int i2 = QuickSettingsTileService.stability;
                quickSettingsTileService2.getClass();
                Object b3;
                try {
                    // prepare returns null only when VPN consent is already held. A thrown error
                    // counts as no consent, and the tile is just refreshed.
                    b3 = Boolean.valueOf(VpnService.prepare(quickSettingsTileService2) == null);
                } catch (Throwable th) {
                    b3 = new FailureResult(th);
                }
                Boolean bool = Boolean.FALSE;
                if (!((Boolean) (b3 instanceof FailureResult ? bool : b3)).booleanValue()) {
                    quickSettingsTileService2.refresh();
                } else {
                    quickSettingsTileService2.showPresentation(new QuickTilePresentation(TileState.UNAVAILABLE, R.string.quick_tile_connecting));
                    Object startResult;
                    try {
                        // Starts as a foreground service. The same rollback is used if starting
                        // throws.
                        startResult = quickSettingsTileService2.startForegroundService(new Intent(quickSettingsTileService2, TunService.class).setAction("com.eldelio.START"));
                    } catch (Throwable th) {
                        startResult = new FailureResult(th);
                    }
                    if (NullChecks.exceptionOrNull(startResult) != null) {
                        quickSettingsTileService2.resetPending();
                        quickSettingsTileService2.refresh();
                    }
                }
                return unit;
            }
            case 3:
                ((TunServiceHost) this.receiver).onInvoked();
                return unit;
            case 4: {
                RewardVideoController rewardVideoController = (RewardVideoController) this.receiver;
                rewardVideoController.host.getClass();
                AdPlayState adPlayState = (AdPlayState) rewardVideoController.state.value;
                // A playing or rewarded ad ends as "closed"; any other state ends as "failed".
                rewardVideoController.finish((adPlayState == AdPlayState.PLAYING || adPlayState == AdPlayState.REWARDED) ? "closed" : "failed");
                return unit;
            }
            case 5: {
                JobState jobState = (JobState) this.receiver;
                AdDisplayStatus adDisplayStatus = jobState.state;
                // Marked handled only once a show was requested or the ad is displayed. In earlier
                // states, handled is left unchanged.
                if (adDisplayStatus == AdDisplayStatus.SHOW_REQUESTED || adDisplayStatus == AdDisplayStatus.DISPLAYED) {
                    jobState.handled = true;
                }
                return unit;
            }
            default:
                ((Semaphore) this.receiver).release();
                return unit;
        }
    }
}
