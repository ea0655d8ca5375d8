/*
 * A ResumeCause with a volatile _resumed flag that starts at 0. The flag's field offset is looked
 * up once through UnsafeAccess.UNSAFE, so it can be read and written by offset.
 */
package unnamed;

import java.lang.reflect.Field;

public final class ResumeFailure extends ResumeCause {
    public static final long resumedOffset;

    private volatile int _resumed;

    static {
        try {
            Field field = ResumeFailure.class.getDeclaredField("_resumed");
            long offset = UnsafeAccess.UNSAFE.objectFieldOffset(field);
            resumedOffset = offset;
        }
        catch (Throwable throwable) {
            // A failed lookup is rethrown unchecked and fails class initialization.
            throw rethrow(throwable);
        }
    }

    public ResumeFailure(ResumeState continuation, Throwable cause, boolean handled) {
        super(cause, handled);
        this._resumed = 0;
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
