/*
 * A failure outcome for a cancelled continuation. It carries an int _resumed flag, whose Unsafe
 * field offset is computed once when the class loads.
 */
package unnamed;

import java.lang.reflect.Field;

public final class CancelledContinuation extends FailureBase {
    public static final long RESUMED_OFFSET;
    /**
     * Starts at 0. It is volatile so that accesses through the offset see other threads' writes.
     */
    private volatile int _resumed = 0;

    static {
        try {
            Field field = CancelledContinuation.class.getDeclaredField("_resumed");
            // The field offset is computed once when the class loads. If the field lookup fails,
            // class initialisation fails with the original throwable.
            RESUMED_OFFSET = UnsafeAccess.unsafe.objectFieldOffset(field);
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * The continuation argument is not stored; only cause and handled pass on to FailureBase.
     */
    public CancelledContinuation(Completion continuation, Throwable cause, boolean handled) {
        super(cause, handled);
    }

    /**
     * Throws any throwable, including checked ones, without declaring it, because T is erased. The
     * return type only lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
