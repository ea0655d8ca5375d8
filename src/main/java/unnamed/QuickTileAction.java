package unnamed;

import java.util.concurrent.Semaphore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Kind selects the action run against the receiver; the default kind releases a Semaphore permit
 * (a preference request's).
 */
public final class QuickTileAction extends FunctionReferenceImpl implements Function0 {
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
            case 4: {
                RewardVideoController rewardVideoController = (RewardVideoController) this.receiver;
                rewardVideoController.host.getClass();
                AdState adPlayState = (AdState) rewardVideoController.state.value;
                // A playing or rewarded ad ends as "closed"; any other state ends as "failed".
                rewardVideoController.finish((adPlayState == AdState.PLAYING || adPlayState == AdState.REWARDED) ? "closed" : "failed");
                return unit;
            }
            case 5: {
                JobState jobState = (JobState) this.receiver;
                AdDisplayStatus adDisplayStatus = jobState.status;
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
