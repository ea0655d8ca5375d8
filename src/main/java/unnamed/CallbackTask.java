/*
 * Turns each rewarded-video event into a step on its RewardVideoController. Most steps end in
 * poll, which reads the rewardedFlag and canWait flags set here to choose what happens next. A
 * close and a reward are linked through deferredClose: whichever arrives second ends the attempt
 * with finish.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

/**
 * Rewarded-video events on the main thread: kind 0 loaded, 1 the wait for other ad sources is
 * over, 2 closed, 3 load failed, 4 reward.
 */
public final class CallbackTask implements Function0 {
    public final byte kind;
    public final RewardVideoController controller;

    public CallbackTask(RewardVideoController controller, byte kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final Object invoke() {
        RewardVideoController controller = this.controller;
        switch (this.kind) {
            case 0:
                // A load result exists, so poll checks the ad status.
                controller.rewardedFlag = true;
                controller.poll();
                break;
            case 1:
                controller.poll();
                break;
            case 2:
                // Closed after the reward: done. Closed without it: a late reward may still come,
                // so the close is deferred to playbackTimeout (DispatchTask kind 13).
                if (controller.state.value == AdState.REWARDED) {
                    controller.finish("closed");
                } else if (!controller.deferredClose) {
                    controller.deferredClose = true;
                    // The flag stops a repeated close report from scheduling the timeout twice.
                    // The delay is one second.
                    controller.host.mainHandler.postDelayed(controller.playbackTimeout, 1000L);
                }
                break;
            case 3:
                // The load failed: no more waiting, poll shows a matching cached ad or ends the
                // attempt as unavailable.
                controller.canWait = true;
                controller.rewardedFlag = true;
                controller.poll();
                break;
            default:
                // The state becomes REWARDED before the notification, so a close that arrives
                // later takes kind 2's immediate finish branch.
                controller.state.value = AdState.REWARDED;
                controller.notifyCallback("rewarded");
                // The ad was already closed and waited only for the reward.
                if (controller.deferredClose) {
                    controller.finish("closed");
                }
                break;
        }
        return UnitValue.INSTANCE;
    }
}
