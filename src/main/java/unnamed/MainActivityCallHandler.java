/*
 * Answers Flutter method-channel calls for a MainActivity, with the kind byte choosing one of
 * three behaviours. Kind 0 handles "show" by passing a user id, extra data and an attempt id to
 * the activity's reward controller. Kind 1 forwards every call as IPC through an IpcResult built
 * from the activity's IPC session. Every other kind answers "ready" with the ad host's ready
 * state. In the first two kinds, anything thrown is caught and answered through the activity's
 * replyError rather than escaping the channel.
 */
package unnamed;

import com.eldelio.client.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class MainActivityCallHandler implements MethodChannel.MethodCallHandler {
    public final byte kind;
    public final MainActivity activity;

    public MainActivityCallHandler(MainActivity mainActivity, byte b) {
        this.kind = b;
        this.activity = mainActivity;
    }

    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (this.kind) {
            case 0:
                int code = MainActivity.DEFAULT_CODE;
                if (Intrinsics.areEqual(methodCall.method, "show")) {
                    Object arguments = methodCall.arguments;
                    // If the arguments are not a map, or the method is not "show", the call falls
                    // through to notImplemented.
                    if (arguments instanceof Map) {
                        Map map = (Map) arguments;
                        Object rawUserId = map.get("user_id");
                        // Each key must hold a String; any other value becomes null and then fails
                        // the checks below.
                        String userId = rawUserId instanceof String ? (String) rawUserId : null;
                        Object rawExtraData = map.get("extra_data");
                        String extraData = rawExtraData instanceof String ? (String) rawExtraData : null;
                        Object rawAttemptId = map.get("attempt_id");
                        String attemptId = rawAttemptId instanceof String ? (String) rawAttemptId : null;
                        // outcome starts as the unit value and is replaced by a Failure if any
                        // step throws, in the style of a Kotlin Result.
                        Object outcome = UnitValue.INSTANCE;
                        MainActivity mainActivity = this.activity;
                        try {
                            TakuRewardController takuRewardController = mainActivity.takuRewardController;
                            // An unset controller throws here, so the call is answered through
                            // replyError instead.
                            if (takuRewardController == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("takuRewardController");
                                throw null;
                            }
                            // Example: arguments with user_id "u1" and extra_data "x" but no
                            // attempt_id throw at the third check, so show is never called.
                            if (userId == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            if (extraData == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            if (attemptId == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            takuRewardController.show(userId, extraData, attemptId);
                        } catch (Throwable e) {
                            outcome = new Failure(e);
                        }
                        // success(null) is sent only when show returned normally; otherwise only
                        // the error branch below replies, so the result is answered once.
                        if (!(outcome instanceof Failure)) {
                            result.success(null);
                        }
                        if (Results.exceptionOrNull(outcome) != null) {
                            // Here the error is passed as null, while the IPC branch passes the
                            // caught throwable.
                            mainActivity.replyError(result, null);
                            return;
                        }
                        return;
                    }
                }
                result.notImplemented();
                return;
            case 1:
                int ipcCode = MainActivity.DEFAULT_CODE;
                MainActivity ipcActivity = this.activity;
                // Both handleIpc and the error path below reply through this wrapper, which is
                // built from result and the activity's IPC session.
                IpcResult ipcResult = new IpcResult(result, ipcActivity.ipcSession);
                Object ipcOutcome = UnitValue.INSTANCE;
                try {
                    String method = methodCall.method;
                    Object ipcArguments = methodCall.arguments;
                    // Any non-map argument, including null, throws here, and the catch below turns
                    // that into an error reply.
                    if (!(ipcArguments instanceof Map)) {
                        throw new IllegalArgumentException("IPC arguments must be an object");
                    }
                    TypeChecks.ensureMap(ipcArguments);
                    ipcActivity.handleIpc(method, (Map) ipcArguments, ipcResult);
                } catch (Throwable e) {
                    ipcOutcome = new Failure(e);
                }
                // Success replies are left to handleIpc; this method replies only when something
                // threw.
                Throwable ipcError = Results.exceptionOrNull(ipcOutcome);
                if (ipcError != null) {
                    ipcActivity.replyError(ipcResult, ipcError);
                }
                return;
            default:
                int readyCode = MainActivity.DEFAULT_CODE;
                if (Intrinsics.areEqual(methodCall.method, "ready")) {
                    result.success(this.activity.adHost.readyState);
                    return;
                } else {
                    result.notImplemented();
                    return;
                }
        }
    }
}
