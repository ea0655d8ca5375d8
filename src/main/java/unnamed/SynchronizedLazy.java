/*
 * Thread-safe lazy value: the first getValue runs the initializer under a lock and stores its
 * result, and later calls return that stored result. UninitializedValue.INSTANCE marks the
 * not-yet-computed state, so a null result is cached like any other value.
 */
package unnamed;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;

public final class SynchronizedLazy implements ValueHolder, Serializable {
    public volatile Object value;
    public Function0 initializer;
    public final Object lock;

    public SynchronizedLazy(Function0 function0) {
        function0.getClass();
        this.initializer = function0;
        this.value = UninitializedValue.INSTANCE;
        // The lock is the instance itself, so outside code that synchronizes on this object
        // contends with initialization.
        this.lock = this;
    }

    @Override
    public final Object getValue() {
        Object invoke;
        Object lockedValue;
        Object result;
        Object current = this.value;
        UninitializedValue symbol = UninitializedValue.INSTANCE;
        // The volatile read lets calls after initialization return without locking. The value is
        // checked again inside the lock because another thread may have finished initializing
        // while this one waited.
        if (current != symbol) {
            result = current;
        } else {
            synchronized (this.lock) {
                lockedValue = this.value;
                if (lockedValue == symbol) {
                    Function0 function0 = this.initializer;
                    function0.getClass();
                    // If invoke throws, value stays UninitializedValue.INSTANCE and the next call retries.
                    invoke = function0.invoke();
                    this.value = invoke;
                    // Dropping the initializer after success lets whatever it captured be
                    // collected.
                    this.initializer = null;
                    lockedValue = invoke;
                }
            }
            result = lockedValue;
        }
        return result;
    }

    @Override
    public final String toString() {
        // Checks the marker directly, so printing never triggers initialization.
        if (this.value != UninitializedValue.INSTANCE) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
