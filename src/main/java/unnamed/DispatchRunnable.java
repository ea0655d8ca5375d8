/*
 * Runnable that carries three untyped values and a tag, and on run casts the values to the types
 * that tag expects. Tag 0 treats them as an activity, a block and a Flutter method-channel result.
 * It runs the block on whatever thread runs this Runnable and sends any failure back through the
 * activity's replyError.
 */
package unnamed;

import com.eldelio.client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run and so fixes how first, second and third are cast.
     */
    public final byte tag;
    public final Object first;
    public final Object second;
    public final Object third;

    public DispatchRunnable(Object first, Object second, Object third, byte tag) {
        this.tag = tag;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        byte tag;
        Object third;
        Object second;
        Object first;
        tag = this.tag;
        third = this.third;
        second = this.second;
        first = this.first;
        // Only tag 0 has a branch; any other tag makes run do nothing.
        switch (tag) {
            case 0: {
                MainActivity activity;
                Function0 block;
                MethodChannel.Result result;
                activity = (MainActivity) first;
                block = (Function0) second;
                result = (MethodChannel.Result) third;
                // Runs the block unless the activity is destroyed and reports any failure to the result.
                Object outcome;
                try {
                    // The destroyed check throws inside the try, so a destroyed activity reaches
                    // replyError with an IllegalStateException, the same way a failing block does.
                    if (activity.destroyed.get()) {
                        throw new IllegalStateException("Check failed.");
                    }
                    block.invoke();
                    outcome = UnitValue.INSTANCE;
                } catch (Throwable e) {
                    // The outcome is either UnitValue.INSTANCE or a FailureResult wrapping the
                    // throwable; exceptionOrNull below recovers the throwable only from the
                    // latter.
                    outcome = new FailureResult(e);
                }
                // Only failures are passed to replyError; a block that completes reports nothing
                // to the result.
                Throwable error = FailureResult.exceptionOrNull(outcome);
                if (error != null) {
                    activity.replyError(result, error);
                }
                return;
            }
        }
    }
}
