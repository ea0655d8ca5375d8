/*
 * Stateless predicate whose kind picks one of eleven static IntentSanitizer.Builder checks for
 * kinds 0 to 10, or Predicate.d for any other kind, and runs it on the candidate. The candidate is
 * cast to ComponentName, String, Uri or ClipData as the kind requires, so a candidate of another
 * type throws ClassCastException, while kinds 1 and 10 pass it uncast. No value is captured, so
 * one instance per kind can serve every test.
 */
package unnamed;

import android.content.ClipData;
import android.content.ComponentName;
import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class SanitizerPredicate implements Predicate {
    public final byte kind;

    public SanitizerPredicate(byte kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object candidate) {
        // Kinds outside 0 to 10, negative bytes included, fall through to the default branch.
        switch (this.kind) {
            case 0:
                return IntentSanitizer.Builder.j((ComponentName) candidate);
            case 1:
                return IntentSanitizer.Builder.i(candidate);
            case 2:
                return IntentSanitizer.Builder.p((String) candidate);
            case 3:
                return IntentSanitizer.Builder.l((Uri) candidate);
            case 4:
                return IntentSanitizer.Builder.b((String) candidate);
            case 5:
                return IntentSanitizer.Builder.k((String) candidate);
            case 6:
                return IntentSanitizer.Builder.f((String) candidate);
            case 7:
                return IntentSanitizer.Builder.a((ComponentName) candidate);
            case 8:
                return IntentSanitizer.Builder.m((Uri) candidate);
            case 9:
                return IntentSanitizer.Builder.q((ClipData) candidate);
            case 10:
                return IntentSanitizer.Builder.o(candidate);
            default:
                return Predicate.d(candidate);
        }
    }
}
