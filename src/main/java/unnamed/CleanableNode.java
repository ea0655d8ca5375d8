/*
 * Keeps a pointer count in the high 16 bits and a low counter in one volatile int, updated both
 * through a field updater and through raw Unsafe access at the same offset. release subtracts one
 * pointer unit. retain adds one to the low counter and calls remove() when the whole value reaches
 * Limits.slotCount. tryAcquire adds a pointer unit by compare-and-swap unless the node already
 * counts as removed. A node counts as removed when the packed int equals getReferenceCount() and
 * getNext() is non-null.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import sun.misc.Unsafe;

public abstract class CleanableNode extends j3 implements Cleanable {
    public final long baseSize;
    private volatile int cleanedAndPointers;
    /**
     * The updater and the Unsafe offset address the same field, so each kind of access sees the
     * writes made by the other.
     */
    public static final AtomicIntegerFieldUpdater cleanedAndPointersUpdater = AtomicIntegerFieldUpdater.newUpdater(CleanableNode.class, "cleanedAndPointers");
    public static final long cleanedAndPointersOffset;

    @Override
    public final boolean isRemoved() {
        return UnsafeAccess.UNSAFE.getIntVolatile(this, cleanedAndPointersOffset) == getReferenceCount() && getNext() != null;
    }

    public final boolean release() {
        // 65536 is 1 << 16, one unit of the pointer count set by the constructor; e.g. pointers 2
        // start at 131072, and one release leaves 65536.
        return cleanedAndPointersUpdater.addAndGet(this, -65536) == getReferenceCount() && getNext() != null;
    }

    public final void retain() {
        if (cleanedAndPointersUpdater.incrementAndGet(this) == Limits.slotCount) {
            remove();
        }
    }

    public final boolean tryAcquire() {
        Unsafe unsafe;
        long offset;
        int current;
        do {
            unsafe = UnsafeAccess.UNSAFE;
            offset = cleanedAndPointersOffset;
            current = unsafe.getIntVolatile(this, offset);
            // A removed node is never re-acquired; otherwise the CAS retries until no concurrent
            // change landed between the read and the swap.
            if (current == getReferenceCount() && getNext() != null) {
                return false;
            }
        } while (!unsafe.compareAndSwapInt(this, offset, current, current + 65536));
        return true;
    }

    public abstract int getReferenceCount();

    public abstract void onEvent(int index, v3 context);

    public CleanableNode(long baseSize, Item item, int pointers) {
        super(item);
        this.baseSize = baseSize;
        // Pointers start in the high bits and the low 16 bits start at zero.
        this.cleanedAndPointers = pointers << 16;
    }

    static {
        try {
            // The offset is resolved once at class load, and a failure propagates as the original
            // throwable.
            cleanedAndPointersOffset = UnsafeAccess.UNSAFE.objectFieldOffset(CleanableNode.class.getDeclaredField("cleanedAndPointers"));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows the throwable unchanged, without wrapping checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
