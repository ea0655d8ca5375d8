/*
 * Read-only iterator whose kind byte selects the source type. Kind 0 walks an
 * AbstractImmutableList by position, and kind 1 walks an Object array. Any other kind wraps an
 * Iterator and returns each element as an IndexedValue paired with its position. index counts the
 * elements handed out so far, and remove always throws.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class CompositeIterator implements Iterator, CloseableIterator {
    public int index;
    public final byte kind;
    public final Object source;

    /**
     * This constructor always uses kind 2, which wraps an Iterator and pairs each element with its
     * index.
     */
    public CompositeIterator(Iterator source) {
        this.kind = (byte) 2;
        if (source == null) {
            throw new NullPointerException("iterator");
        }
        this.source = source;
    }

    @Override
    public final boolean hasNext() {
        byte kind = this.kind;
        Object source = this.source;
        switch (kind) {
            case 0:
                return this.index < ((AbstractImmutableList) source).getSize();
            case 1:
                return this.index < ((Object[]) source).length;
            default:
                return ((Iterator) source).hasNext();
        }
    }

    @Override
    public final Object next() {
        byte kind = this.kind;
        Object source = this.source;
        switch (kind) {
            case 0:
                // The list branch checks bounds first, while the array branch lets the array
                // access fail and turns that error into NoSuchElementException.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return ((AbstractImmutableList) source).get(this.index++);
            case 1:
                try {
                    return ((Object[]) source)[this.index++];
                } catch (ArrayIndexOutOfBoundsException ex) {
                    // Undoes the increment so that a failed next leaves index unchanged.
                    this.index--;
                    throw new NoSuchElementException(ex.getMessage());
                }
            default:
                // For example, the third element comes back as IndexedValue(2, element). After
                // Integer.MAX_VALUE elements the counter wraps to a negative value and next throws
                // ArithmeticException; index is already advanced by then.
                int index = this.index;
                this.index = index + 1;
                if (index >= 0) {
                    return new IndexedValue(index, ((Iterator) source).next());
                }
                throw new ArithmeticException("Index overflow has happened.");
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            case 1:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    /**
     * Nothing is checked here: source must fit kind, or hasNext and next fail with
     * ClassCastException.
     */
    public CompositeIterator(Object source, byte kind) {
        this.kind = kind;
        this.source = source;
    }
}
