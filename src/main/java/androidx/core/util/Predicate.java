/*
 * Defines a one-argument boolean test with factories and default combinators for equality,
 * negation, and and or, each returning a new predicate object built from helper classes. The logic
 * lives in private methods, and the synthetic static methods expose those as public static calls
 * that take the predicate explicitly.
 */
package androidx.core.util;

import java.util.Objects;

import unnamed.BoundPredicate;
import unnamed.SanitizerPredicate;
import unnamed.CombinedPredicate;

public interface Predicate<T> {

    boolean test(T object);

    static <T> Predicate<T> isEqual(Object target) {
        // A null target gets a predicate with nothing captured, while a non-null target is
        // captured, because checkEqual calls equals on the target and so needs it non-null.
        return target == null ? new SanitizerPredicate((byte) 11)
            : new BoundPredicate(target, (byte) 2);
    }

    private static boolean checkEqual(Object target, Object object) {
        return target.equals(object);
    }

    static <T> Predicate<T> not(Predicate<? super T> pred) {
        Objects.requireNonNull(pred);
        // Delegates to pred.negate, so an overriding negate decides the result.
        return (Predicate<T>) pred.negate();
    }

    default Predicate<T> and(Predicate<? super T> pred) {
        Objects.requireNonNull(pred);
        return new CombinedPredicate(this, pred, (byte) 1);
    }

    private boolean andTest(Predicate pred, Object object) {
        // Short-circuits: pred runs only when this predicate passes.
        return test((T) object) && pred.test(object);
    }

    static /* synthetic */ boolean areEqual(Object object, Object object2) {
        return checkEqual(object, object2);
    }

    static /* synthetic */ boolean isNull(Object object) {
        return checkNull(object);
    }

    private static boolean checkNull(Object object) {
        return Objects.isNull(object);
    }

    default Predicate<T> negate() {
        return new BoundPredicate(this, (byte) 3);
    }

    private boolean negateTest(Object object) {
        return !test((T) object);
    }

    default Predicate<T> or(Predicate<? super T> pred) {
        Objects.requireNonNull(pred);
        return new CombinedPredicate(this, pred, (byte) 0);
    }

    private boolean orTest(Predicate pred, Object object) {
        // Short-circuits: pred runs only when this predicate fails.
        return test((T) object) || pred.test(object);
    }

    static /* synthetic */ boolean testAnd(Predicate pred, Predicate pred2, Object object) {
        return pred.andTest(pred2, object);
    }

    static /* synthetic */ boolean testNegated(Predicate pred, Object object) {
        return pred.negateTest(object);
    }

    static /* synthetic */ boolean testOr(Predicate pred, Predicate pred2, Object object) {
        return pred.orTest(pred2, object);
    }
}
