/*
 * Implements a coroutine context with no elements. fold returns the initial value untouched, get
 * finds nothing and minusKey returns the same instance. plus returns the other context, so adding
 * anything to this one yields that context unchanged.
 */
package unnamed;

import java.io.Serializable;

import kotlin.jvm.functions.Function2;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
   public static final EmptyCoroutineContext EMPTY = new EmptyCoroutineContext();

   @Override
   public final Object fold(Object initial, Function2 operation) {
      return initial;
   }

   @Override
   public final ContextElement get(ContextKey key) {
      // getClass serves only as a null check, throwing NullPointerException for a null key.
      key.getClass();
      return null;
   }

   @Override
   public final int hashCode() {
      return 0;
   }

   @Override
   public final CoroutineContext minusKey(ContextKey key) {
      key.getClass();
      return this;
   }

   @Override
   public final CoroutineContext plus(CoroutineContext context) {
      context.getClass();
      return context;
   }

   @Override
   public final String toString() {
      return "EmptyCoroutineContext";
   }
}
