/*
 * Predicate that tests a candidate against one fixed string, with kind choosing the test. Kind 1
 * is plain string equality, and every other kind passes value and the candidate to an
 * IntentSanitizer.Builder static method. The candidate is cast to Uri, String or ComponentName as
 * the kind requires, so a candidate of the wrong type throws ClassCastException.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class IntentFilterPredicate implements Predicate {
    public final byte kind;
    public final String value;

    public IntentFilterPredicate(String value, byte kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final boolean test(Object candidate) {
        byte kind = this.kind;
        String value = this.value;
        switch (kind) {
            case 0:
                return IntentSanitizer.Builder.g(value, (android.net.Uri) candidate);
            case 1:
                // A null candidate gives false here, while a null value throws
                // NullPointerException.
                return value.equals((String) candidate);
            case 2:
                return IntentSanitizer.Builder.c(value, (android.content.ComponentName) candidate);
            case 3:
                return IntentSanitizer.Builder.n(value, (android.net.Uri) candidate);
            case 4:
                return IntentSanitizer.Builder.d(value, (android.net.Uri) candidate);
            default:
                return IntentSanitizer.Builder.h(value, (android.net.Uri) candidate);
        }
    }
}
