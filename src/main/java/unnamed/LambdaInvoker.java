package unnamed;

import com.eldelio.client.TunService;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

/**
 * A two-argument callback whose behaviour depends on kind. Both arguments are cast unchecked, so
 * wrong types throw ClassCastException.
 */
public final class LambdaInvoker implements Function2 {
    public final byte kind;
    public final Object target;

    public LambdaInvoker(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                AppState appState = (AppState) this.target;
                String state = (String) first;
                String attemptId = (String) second;
                // updateVisibility runs before the channel is read. With no channel, the state update is
                // silently dropped.
                appState.updateVisibility();
                // Any failure while sending is swallowed, so the caller always gets
                // UnitValue.INSTANCE.
                try {
                    MethodChannel methodChannel = appState.rewardedChannel;
                    if (methodChannel != null) {
                        methodChannel.invokeMethod(
                                "state",
                                MapUtils.mapOf(
                                        new MapEntry("state", state),
                                        new MapEntry("attempt_id", attemptId)));
                    }
                } catch (Throwable unused) {
                }
                return UnitValue.INSTANCE;
            }
            default: {
                TunService tunService = (TunService) this.target;
                Long generation = (Long) first;
                String reason = (String) second;
                boolean noReason;
                // A null reason becomes "" and is flagged through noReason, so stop can
                // tell it apart from an explicitly empty reason.
                if (reason == null) {
                    noReason = true;
                    reason = "";
                } else {
                    noReason = false;
                }
                TunService.stop(tunService, noReason, reason, generation, 12);
                return UnitValue.INSTANCE;
            }
        }
    }
}
