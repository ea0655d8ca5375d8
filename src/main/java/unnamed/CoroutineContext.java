/*
 * Keyed set of context elements that can be folded, looked up, reduced by key and combined.
 */
package unnamed;

import kotlin.jvm.functions.Function2;

public interface CoroutineContext {
   Object fold(Object initial, Function2 operation);

   ContextElement get(ContextKey key);

   CoroutineContext minusKey(ContextKey key);

   CoroutineContext plus(CoroutineContext context);
}
