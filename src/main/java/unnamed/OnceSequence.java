package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraps a sequence source so it can be iterated only once, even across threads.
 */
public final class OnceSequence implements LazySequence {
    public final AtomicReference sourceRef;

    public OnceSequence(final SequenceSource source) {
        this.sourceRef = new AtomicReference<>(source);
    }

    @Override
    public Iterator iterator() {
        // The atomic swap to null lets exactly one caller obtain the source. Every later caller
        // sees null and hits the consumed-once error.
        LazySequence sequence = (LazySequence) this.sourceRef.getAndSet(null);
        if (sequence != null) {
            return sequence.iterator();
        }

        StateErrors.throwIllegalState("This sequence can be consumed only once.");
        return null;
    }
}
