/*
 * Runs one of two actions, chosen by kind, and ignores its argument. Kind 0 treats the held object
 * as a MethodChannel and posts a DispatchTask to the activity's UI thread. Every other kind treats
 * it as a ReplyOnceResult and answers it with a connection status built from parsed IPC JSON. Both
 * paths return UnitValue.INSTANCE.
 */
package unnamed;

import com.eldelio.client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function1;

public final class ChannelResultLambda implements Function1<Object, Object> {
    public final byte kind;
    public final MainActivity activity;
    public final Object result;

    public ChannelResultLambda(MainActivity activity, Object result, byte kind) {
        this.kind = kind;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                activity.runOnUiThread(new DispatchTask(activity, (MethodChannel) result, (byte) 9));
                return UnitValue.INSTANCE;
            default:
                // Any kind other than 0 must be built with a ReplyOnceResult, or this cast throws
                // ClassCastException.
                ReplyOnceResult reply = (ReplyOnceResult) this.result;
                Object status;
                try {
                    status = MainActivity.buildConnectionStatus(RuntimeJson.parseIpcJson(null));
                } catch (Throwable th) {
                    // Any Throwable from parsing or building is kept as a FailureResult instead of
                    // escaping invoke, so the reply can get an error.
                    status = new FailureResult(th);
                }
                if (!(status instanceof FailureResult)) {
                    reply.success(status);
                }
                Throwable statusError = ResultCompanion.exceptionOrNull(status);
                if (statusError != null) {
                    activity.replyError(reply, statusError);
                }
                Throwable nullError = ResultCompanion.exceptionOrNull(null);
                if (nullError != null) {
                    activity.replyError(reply, nullError);
                }
                return UnitValue.INSTANCE;
        }
    }
}
