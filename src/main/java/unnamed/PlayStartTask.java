/*
 * Handles the SDK's play-start report. If a show is still requested, it cancels the show timeout
 * and then either moves to PLAYING or finishes as closed when the start came after the deadline.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

/**
 * The rewarded video started playing; startedAt is when the SDK reported it. A start within the
 * 10 s show window moves SHOW_REQUESTED to PLAYING, a later one counts as the show timeout.
 */
public final class PlayStartTask implements Function0 {
    public final RewardVideoController controller;
    public final long startedAt;
    public final RewardVideoLoader loader;

    public PlayStartTask(RewardVideoController controller, long startedAt, RewardVideoLoader loader) {
        this.controller = controller;
        this.startedAt = startedAt;
        this.loader = loader;
    }

    @Override
    public final Object invoke() {
        RewardVideoController controller = this.controller;
        // Any other state means the show already ended or never began, so the report is ignored.
        if (controller.state.value == AdState.SHOW_REQUESTED) {
            // The timeout is removed before either branch runs, so it cannot fire after this
            // handler has decided the outcome.
            this.loader.mainHandler.removeCallbacks(controller.showTimeout);
            // Example: with showDeadline 10000, a startedAt of 10001 finishes, while a startedAt
            // of exactly 10000 still plays.
            if (this.startedAt > controller.showDeadline) {
                controller.finish("closed");
            } else {
                controller.state.value = AdState.PLAYING;
                controller.notifyCallback("playing");
            }
        }
        return UnitValue.INSTANCE;
    }
}
