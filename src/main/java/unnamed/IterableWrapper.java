/*
 * Adapts four kinds of source to one Enumerable, with the kind byte deciding how iterator() gets
 * its elements.
 */
package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function2;

public final class IterableWrapper implements Enumerable {
    public final byte kind;
    public final Object source;

    public IterableWrapper(Object source, byte kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        Object source = this.source;
        // Kind 0 treats source as an array walked by CompositeIterator, 1 as an Iterable, and 2 as
        // a Function2 handed to MainThread.buildIterator. Any other kind returns source itself, so
        // every call yields the same iterator, which can be walked only once.
        switch (this.kind) {
            case 0:
                return new CompositeIterator((Object[]) source, (byte) 1);
            case 1:
                return ((Iterable) source).iterator();
            case 2:
                return MainThread.buildIterator((Function2) source);
            default:
                return (Iterator) source;
        }
    }
}
