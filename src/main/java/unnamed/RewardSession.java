/*
 * Holds the current AdState of one rewarded-video attempt and answers phase questions from it.
 */
package unnamed;

/**
 * The state of one rewarded-video attempt (RewardVideoController.state).
 */
public final class RewardSession {
    /**
     * A null value counts as active but neither pending nor showing.
     */
    public AdState value;

    /**
     * Still loading: nothing has been shown yet.
     */
    public final boolean isPending() {
        return this.value == AdState.LOADING;
    }

    /**
     * Not closed yet.
     */
    public final boolean isActive() {
        return this.value != AdState.CLOSED;
    }

    /**
     * Show requested, playing or rewarded: the ad is on screen.
     */
    public final boolean isShowing() {
        return this.value == AdState.SHOW_REQUESTED || this.value == AdState.PLAYING || this.value == AdState.REWARDED;
    }
}
