/*
 * Builds Handler instances, preferring ones whose messages are asynchronous. Class initialization
 * makes one for the main looper and turns any failure into a FailureResult instead of letting
 * initialization fail.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

public abstract class HandlerFactory {
    private static volatile Choreographer choreographer;

    static {
        Object failure;
        HandlerWrapper mainWrapper;
        try {
            Looper mainLooper = Looper.getMainLooper();
            failure = new HandlerWrapper(HandlerFactory.createHandler(mainLooper), false);
        } catch (Throwable th) {
            failure = new FailureResult(th);
        }
        if (!(failure instanceof FailureResult)) {
            mainWrapper = (HandlerWrapper) failure;
        } else {
            mainWrapper = null;
        }
    }

    public static final Handler createHandler(Looper looper) {
        try {
            // API 28 and later expose createAsync, reached here by reflection; older releases try
            // the constructor with an async flag set to true, falling back to a plain Handler when
            // that constructor is absent.
            if (Build.VERSION.SDK_INT >= 28) {
                Object invoke = Handler.class.getDeclaredMethod("createAsync", Looper.class).invoke(null, looper);
                invoke.getClass();
                return (Handler) invoke;
            }
            try {
                return Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE).newInstance(looper, null, Boolean.TRUE);
            } catch (NoSuchMethodException unused) {
                return new Handler(looper);
            }
        } catch (Throwable th) {
            // Any reflection failure, checked ones included, propagates as caught, without
            // wrapping.
            throw rethrow(th);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
