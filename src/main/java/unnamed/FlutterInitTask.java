/*
 * Runnable that holds the arguments for one FlutterLoader step (loader, context, argument array,
 * handler and callback) and passes all five to one of two static FlutterLoader methods. Kind 0
 * selects b and any other kind selects a. Every field is final, so each run of an instance makes
 * the same call with the same arguments.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInitTask implements Runnable {
    public final byte kind;
    public final FlutterLoader loader;
    public final Context context;
    public final String[] args;
    public final Handler handler;
    public final Runnable callback;

    public FlutterInitTask(FlutterLoader loader, Context context, String[] args, Handler handler, Runnable callback, byte kind) {
        this.kind = kind;
        this.loader = loader;
        this.context = context;
        this.args = args;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        Runnable callback = this.callback;
        Handler handler = this.handler;
        String[] args = this.args;
        Context context = this.context;
        FlutterLoader loader = this.loader;
        switch (kind) {
            case 0:
                FlutterLoader.b(loader, context, args, handler, callback);
                return;
            default:
                FlutterLoader.a(loader, context, args, handler, callback);
                return;
        }
    }
}
