/*
 * Pairs a preferences string with a result callback and a release hook, and delivers an outcome at
 * most once.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * A preferences update waiting for TunService. complete hands the outcome (a String answer or a
 * FailureResult) to the callback and releases the request's permit; only the first call counts.
 */
public final class PreferenceRequest {
    public final String preferences;
    public final Function1 callback;
    public final Function0 release;
    private final AtomicBoolean completed = new AtomicBoolean();

    public PreferenceRequest(String preferences, Function1 callback, Function0 release) {
        this.preferences = preferences;
        this.callback = callback;
        this.release = release;
    }

    public final void complete(Object outcome) {
        // compareAndSet lets only the first caller through, even when completions race on
        // different threads; later calls return without touching the callback or the release.
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        try {
            callback.invoke(outcome);
        } finally {
            // The finally block releases the permit even if the callback throws, and that throw
            // still propagates to the caller.
            release.invoke();
        }
    }
}
