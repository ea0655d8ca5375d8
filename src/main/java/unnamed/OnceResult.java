/*
 * Wraps a Flutter MethodChannel.Result so that it is answered at most once. succeed and fail race
 * on the completed flag through compareAndSet, and only the caller that wins sends a reply; every
 * later call does nothing. onDone runs once, after that single reply, and it sits in a finally
 * block so it still fires if the reply throws.
 */
package unnamed;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

public final class OnceResult {
    public final MethodChannel.Result result;
    public final Function0 onDone;
    public final AtomicBoolean completed;

    public OnceResult(MethodChannel.Result result, Function0 replyHandler) {
        this.result = result;
        this.onDone = replyHandler;
        this.completed = new AtomicBoolean(false);
    }

    public final void fail(String message) {
        Function0 callback = this.onDone;
        if (this.completed.compareAndSet(false, true)) {
            try {
                this.result.error("update", message, null);
            } finally {
                callback.invoke();
            }
        }
    }

    public final void succeed(Map reply) {
        Function0 callback = this.onDone;
        if (this.completed.compareAndSet(false, true)) {
            try {
                this.result.success(reply);
            } finally {
                callback.invoke();
            }
        }
    }
}
