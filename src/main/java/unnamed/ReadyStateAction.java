/*
 * Runs one of three actions on a shared AppState, chosen by the mode byte fixed at construction.
 * Each call returns either a Boolean or the UnitValue singleton.
 */
package unnamed;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;

/**
 * mode 0 reports readiness, 1 clears rewardReady and refreshes, and any other value sends "ready"
 * at most once and then refreshes
 */
public final class ReadyStateAction implements Function0 {
    public final byte mode;
    public final AppState owner;

    public ReadyStateAction(AppState appState, byte mode) {
        this.mode = mode;
        this.owner = appState;
    }

    @Override
    public final Object invoke() {
        UnitValue unit = UnitValue.INSTANCE;
        AppState appState = this.owner;
        switch (this.mode) {
            case 0:
                return appState.started && appState.splashController.state.isFinished() && !appState.destroyed && appState.windowFocused && appState.resumed;
            case 1:
                appState.rewardReady = false;
                appState.updateVisibility();
                return unit;
            default: {
                JobState state = appState.splashController.state;
                // readySent is set before the channel call. A missing channel or a throwing
                // invokeMethod therefore still counts as sent, "ready" is never retried, and the
                // error is swallowed.
                if ((state.status == AdDisplayStatus.DISPLAYED || state.isFinished()) && !appState.readySent) {
                    appState.readySent = true;
                    try {
                        MethodChannel channel = appState.splashChannel;
                        if (channel != null) {
                            channel.invokeMethod("ready", null);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // Visibility is refreshed on every call in this branch, whether or not "ready" was
                // just sent.
                appState.updateVisibility();
                return unit;
            }
        }
    }
}
