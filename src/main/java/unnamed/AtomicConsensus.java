/*
 * Decides a value at most once per instance. decide reads the volatile _consensus slot through
 * Unsafe, and while it still holds the UNDECIDED marker it calls compute for a candidate and tries
 * to install it with a compare-and-swap. The first successful swap fixes the result for good, and
 * later or losing callers get the stored value instead. onDecided runs on every decide call, with
 * the value that call returns.
 */
package unnamed;

import sun.misc.Unsafe;

public abstract class AtomicConsensus {
    public static final long consensusOffset;
    private volatile Object _consensus = IdentityHelper.UNDECIDED;

    public abstract ConfigProvider compute(Object proposal);

    public abstract void onDecided(Object proposal, Object decision);

    static {
        try {
            // The offset is looked up once, when the class loads. A failure such as
            // NoSuchFieldException is rethrown unchecked and so fails class initialization.
            consensusOffset = UnsafeAccess.UNSAFE.objectFieldOffset(AtomicConsensus.class.getDeclaredField("_consensus"));
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Callers that race can each run compute, but only one result is ever stored; the other
     * proposals are dropped and those callers return the stored value.
     */
    public final Object decide(Object obj) {
        Unsafe unsafe = UnsafeAccess.UNSAFE;
        long offset = consensusOffset;
        Object decision = unsafe.getObjectVolatile(this, offset);
        ConfigProvider undecided = IdentityHelper.UNDECIDED;
        if (decision == undecided) {
            ConfigProvider proposed = compute(obj);
            // Read again after compute, because another thread may have decided while compute was
            // running.
            decision = unsafe.getObjectVolatile(this, offset);
            if (decision == undecided) {
                Unsafe casUnsafe;
                // A failed swap is retried only while the slot still reads UNDECIDED. Once another
                // value appears, that value is taken.
                do {
                    casUnsafe = UnsafeAccess.UNSAFE;
                    if (casUnsafe.compareAndSwapObject(this, consensusOffset, undecided, proposed)) {
                        onDecided(obj, proposed);
                        return proposed;
                    }
                } while (casUnsafe.getObjectVolatile(this, offset) == undecided);
                decision = casUnsafe.getObjectVolatile(this, offset);
            }
        }
        onDecided(obj, decision);
        return decision;
    }

    @Override
    public final String toString() {
        // Built only from the class name and the identity hex, so it never depends on the decided
        // value.
        return new StringBuilder(getClass().getSimpleName()).append('@').append(IdentityHelper.identityHex(this)).toString();
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
