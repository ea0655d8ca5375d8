/*
 * A static helper class that cannot be instantiated.
 */
package unnamed;

import android.os.Handler;

import kotlin.jvm.functions.Function0;

/**
 * Runs a function on a handler's thread instead of the calling one.
 */
public final class HandlerPoster {
    private HandlerPoster() {
    }

    public static void post(Handler handler, Function0 action) {
        // The action is queued, not run, so post returns before it executes, and its result is
        // dropped.
        handler.post(action::invoke);
    }
}
