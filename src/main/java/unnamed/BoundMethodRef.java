/*
 * Packs several no-argument actions into one function-reference class. kind picks the action, each
 * one works on the bound receiver, and every one returns the unit value.
 */
package unnamed;

import java.util.concurrent.Semaphore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Kind selects the action run against the receiver; the default kind releases a Semaphore permit
 * (a preference request's).
 */
public final class BoundMethodRef extends FunctionReferenceImpl implements Function0 {
    public final byte kind;

    /**
     * The first six arguments go to FunctionReferenceImpl unchanged. The receiver must be the type
     * the chosen kind casts it to: RewardVideoController, JobState or Semaphore.
     */
    public BoundMethodRef(int arity, Object receiver, Class owner, String name, String signature, int flags, byte kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        UnitValue unit = UnitValue.INSTANCE;
        switch (this.kind) {
            case 4: {
                RewardVideoController rewardVideoController = (RewardVideoController) this.receiver;
                // getClass throws NullPointerException when host is null, before any state is
                // read.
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
