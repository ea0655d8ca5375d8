/*
 * Adapts several kinds of target to the androidx Predicate interface, choosing by the kind byte
 * given at construction. Kind 0 delegates to a java.util.function.Predicate over ClipData items,
 * and kind 1 tests equality with a fixed ComponentName. Kinds 2 and 3 pass the target to static
 * Predicate methods, and any other kind checks a Uri against a UriMatcher through
 * UriMatcherCompat.
 */
package unnamed;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.UriMatcher;
import android.net.Uri;

import androidx.core.content.UriMatcherCompat;
import androidx.core.util.Predicate;

public final class PredicateAdapter implements Predicate {
    public final byte kind;
    public final Object target;

    public PredicateAdapter(Object predicate, byte b) {
        this.kind = b;
        this.target = predicate;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                return ((java.util.function.Predicate) this.target).test((ClipData.Item) obj);
            case 1:
                return ((ComponentName) this.target).equals((ComponentName) obj);
            case 2:
                return Predicate.a(this.target, obj);
            case 3:
                return Predicate.b((Predicate) this.target, obj);
            default:
                return UriMatcherCompat.a((UriMatcher) this.target, (Uri) obj);
        }
    }
}
