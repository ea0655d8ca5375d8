/*
 * A coroutine context element that serves as its own key, so lookups and removals match only this
 * object and the context holds just this element.
 */
package unnamed;

import kotlin.jvm.functions.Function2;

public final class SingletonContextElement implements ContextElement, ContextKey {
   public static final SingletonContextElement instance = new SingletonContextElement();

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return operation.invoke(initial, this);
    }

    @Override
    public final ContextElement get(ContextKey key) {
        return ObjectsUtil.areEqual(this, key) ? this : null;
    }

    @Override
    public final ContextKey getKey() {
        return this;
    }

    @Override
    public final CoroutineContext minusKey(ContextKey key) {
        return ObjectsUtil.areEqual(this, key) ? EmptyContext.INSTANCE : this;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        // Adding the empty context leaves this unchanged; otherwise the other context's elements
        // are folded onto this with FoldOperation.
        return context == EmptyContext.INSTANCE ? this : (CoroutineContext) context.fold(this, new FoldOperation((byte) 1));
    }
}
