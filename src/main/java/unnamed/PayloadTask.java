/*
 * Runs one deferred action chosen by kind. Kind 7 checks that the install passes both release
 * checks and hands the outcome to the activity on the UI thread. Kind 13 fires an ad collector's
 * timeout, and kind 14 hands the service to TunService.handleRevoke.
 */
package unnamed;

import android.content.Context;

import bridge.Bridge;

import com.eldelio.client.MainActivity;
import com.eldelio.client.TunService;

/**
 * kind selects the target. payload must match the cast used by that case, or run throws
 * ClassCastException. Other kinds do nothing
 */
public final class PayloadTask implements Runnable {
    public final byte kind;
    public final Object payload;

    public PayloadTask(Object payload, byte kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        switch (this.kind) {
            case 7: {
                MainActivity activity = (MainActivity) payload;
                int instanceCount = MainActivity.initialValue;
                Object outcome;
                // Any throwable from either check becomes a FailureResult, so verified is false on
                // every failure, not only when the signer does not match
                try {
                    Context applicationContext = activity.getApplicationContext();
                    try {
                        // Only an IllegalStateException from the signer check is wrapped with a
                        // fixed user-facing message. Other throwables go straight to the outer
                        // catch.
                        CoreUtilsKt.verifyReleaseSigner(applicationContext);
                    } catch (IllegalStateException e) {
                        throw new IntegrityCheckException("\u8fd9\u4e0d\u662f\u5b98\u65b9\u5b89\u88c5\u5305\uff0c\u53bb\u5b98\u7f51\u4e0b\u8f7d\u5b98\u65b9\u7248\u672c", e);
                    }
                    // This runs only after the signer check has passed, and a failure here also
                    // ends as a FailureResult.
                    Bridge.verifyRelease();
                    outcome = UnitValue.INSTANCE;
                } catch (Throwable e) {
                    outcome = new FailureResult(e);
                }
                // verified is true only when both checks completed without throwing.
                boolean verified = !(outcome instanceof FailureResult);
                // runOnUiThread runs the callback at once if already on the UI thread, and posts
                // it otherwise
                activity.runOnUiThread(new DelayedAction(activity, verified, (byte) 0));
                return;
            }
            case 13:
                ((AdLoadCollector) payload).fireTimeout();
                return;
            case 14:
                // The payload must be the TunService whose revoke is handled.
                TunService.handleRevoke((TunService) payload);
                return;
        }
    }
}
