package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function2;

public final class IterableWrapper implements Enumerable {
    public final byte kind;
    public final Object source;

    public IterableWrapper(Object obj, byte kind) {
        this.kind = kind;
        this.source = obj;
    }

    @Override
    public final Iterator iterator() {
        byte b = this.kind;
        Object obj = this.source;
        // source must match kind. Kind 0 expects an array, 1 an Iterable and 2 a Function2. Any
        // other kind returns the stored Iterator itself, so every call shares one single-pass
        // iterator.
        switch (b) {
            case 0:
                return new CompositeIterator((Object[]) obj, (byte) 1);
            case 1:
                return ((Iterable) obj).iterator();
            case 2:
                return MainThread.buildIterator((Function2) obj);
            default:
                return (Iterator) obj;
        }
    }
}
