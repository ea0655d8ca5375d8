/*
 * Wraps a Function1 so it runs at most once. The first handleException call wins a
 * compare-and-swap of _invoked from 0 to 1 and passes the cause to the handler, and any later call
 * does nothing. invoke adapts the Function1 interface by casting its argument to Throwable.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class OnceCompletionHandler extends CompletionHandlerBase {
    public static final long INVOKED_OFFSET;
    private volatile int _invoked;
    public final Function1 handler;

    static {
        try {
            // The field offset is resolved once for the Unsafe compare-and-swap. A failure is
            // rethrown unchecked through sneakyThrow, which fails class initialization.
            INVOKED_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(OnceCompletionHandler.class.getDeclaredField("_invoked"));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public OnceCompletionHandler(Function1 handler) {
        this.handler = handler;
    }

    @Override
    public final void handleException(Throwable cause) {
        if (UnsafeAccess.UNSAFE.compareAndSwapInt(this, INVOKED_OFFSET, 0, 1)) {
            this.handler.invoke(cause);
        }

    }

    @Override
    public final Object invoke(Object o) {
        this.handleException((Throwable) o);
        return UnitValue.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
