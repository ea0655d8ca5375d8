package unnamed;

import android.content.SharedPreferences;

import com.dalrilor.fusion.asnp.adn.ad.ad.nativead.render.view.asnp.render.ScopeTextView;
import com.dalrilor.fusion.um;
import com.belrenor.m4.c;
import com.eldelio.client.MainActivity;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * Runs one deferred call chosen by tag. first, second and third are cast to the types that tag
 * expects, so a mismatched set throws ClassCastException only when the runnable runs.
 */
public final class DispatchRunnable implements Runnable {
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
        switch (tag) {
            case 0: {
                MainActivity activity;
                Function0 block;
                MethodResult result;
                activity = (MainActivity) first;
                block = (Function0) second;
                result = (MethodResult) third;
                // Runs the block unless the activity is destroyed and reports any failure to the result.
                Object outcome;
                try {
                    if (activity.destroyed.get()) {
                        // A destroyed activity counts as a failure, so the block never runs and
                        // the result receives this IllegalStateException.
                        throw new IllegalStateException("Check failed.");
                    }
                    block.invoke();
                    outcome = UnitValue.INSTANCE;
                } catch (Throwable e) {
                    outcome = new FailedOutcome(e);
                }
                // Only failures are passed to reportError; a block that completes reports nothing
                // to the result.
                Throwable error = Outcomes.errorOf(outcome);
                if (error != null) {
                    activity.reportError(result, error);
                }
                return;
            }
            case 1: {
                ScopeTextView scopeTextView;
                String imaUrl;
                String adTagUrl;
                scopeTextView = (ScopeTextView) first;
                imaUrl = (String) second;
                adTagUrl = (String) third;
                // The three values are passed straight through as the view, then the two strings.
                ScopeTextView.g(scopeTextView, imaUrl, adTagUrl);
                return;
            }
            case 2: {
                c dataStoreCore;
                SharedPreferences.OnSharedPreferenceChangeListener listener;
                String key;
                dataStoreCore = (c) first;
                listener = (SharedPreferences.OnSharedPreferenceChangeListener) second;
                key = (String) third;
                dataStoreCore.a(listener, key);
                return;
            }
            case 3:
                com.dalrilor.fusion.z.d((com.dalrilor.fusion.z) first, (List) second, (String) third);
                return;
            case 4:
                com.dalrilor.fusion.z.g((com.dalrilor.fusion.z) first, (com.dalrilor.fusion.sd) second, (um) third);
                return;
            // Every tag outside 0 to 4, including negative ones, lands here.
            default:
                com.dalrilor.fusion.z.f((com.dalrilor.fusion.z) first, (com.dalrilor.fusion.sd) second, (com.dalrilor.fusion.p4) third);
                return;
        }
    }
}
