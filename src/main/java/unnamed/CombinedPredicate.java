/*
 * Wraps two predicates, or a class and a predicate, as one Predicate whose test picks a combining
 * helper by the kind byte. Kinds 0 and 1 pass both predicates and the value to a static Predicate
 * helper, and any other kind passes the class, the predicate and the value to a builder helper.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class CombinedPredicate implements Predicate {
    public final byte kind;
    public final Predicate predicate;
    public final Object argument;

    /**
     * type selects the branch in test, and b is stored as argument and cast back to Predicate for
     * kinds 0 and 1.
     */
    public CombinedPredicate(Predicate a, Predicate b, byte type) {
        this.kind = type;
        this.predicate = a;
        this.argument = b;
    }

    /**
     * Fixes kind at 2, so test takes the default branch with the class as argument.
     */
    public CombinedPredicate(Class clazz, Predicate composed) {
        kind = 2;
        this.argument = clazz;
        this.predicate = composed;
    }

    @Override
    public final boolean test(Object value) {
        byte kind = this.kind;
        Predicate predicate = this.predicate;
        Object argument = this.argument;
        switch (kind) {
            case 0:
                return Predicate.c(predicate, (Predicate) argument, value);
            case 1:
                return Predicate.e(predicate, (Predicate) argument, value);
            default:
                return IntentSanitizer.Builder.e((Class) argument, predicate, value);
        }

    }
}
