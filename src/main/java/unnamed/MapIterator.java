/*
 * Walks a MapStorage's slots in index order, yielding an entry view, the key or the value
 * depending on the kind byte (0, 1, other). advanceIndex skips slots whose links value is
 * negative, and it runs after construction and after each next, so hasNext only compares index
 * with length. A snapshot of modCount detects changes made outside this iterator. remove deletes
 * the last returned slot through the map and refreshes the snapshot.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MapIterator implements Iterator, CloseableIterator {
    public int index;
    public final byte kind;
    public final MapStorage map;
    /**
     * -1 means nothing can be removed. It is set before the first next and after each remove.
     */
    public int lastReturned;
    public int expectedModCount;

    public MapIterator(final MapStorage map, byte iterType) {
        this.kind = iterType;
        this.map = map;
        this.lastReturned = -1;
        this.expectedModCount = map.modCount;
        this.advanceIndex();
    }

    public final void checkForComodification() {
        if (this.map.modCount != this.expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    public final void advanceIndex() {
        // Negative links mark slots to skip. With links [0, -1, 2] and index 1, index moves to 2.
        while (this.index < this.map.length && this.map.links[this.index] < 0) {
            ++this.index;
        }
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.map.length;
    }

    @Override
    public final Object next() {
        byte kind = this.kind;
        MapStorage map = this.map;
        switch (kind) {
            case 0: {
                this.checkForComodification();
                int current = this.index;
                // Calling next past the end throws NoSuchElementException even without a prior
                // hasNext.
                if (current >= map.length) {
                    throw new NoSuchElementException();
                }
                this.index = current + 1;
                this.lastReturned = current;
                // Kind 0 returns a new MapEntryView bound to the map and this slot index.
                MapEntryView entry = new MapEntryView(map, current);
                this.advanceIndex();
                return entry;
            }
            case 1: {
                this.checkForComodification();
                int current = this.index;
                if (current >= map.length) {
                    throw new NoSuchElementException();
                }
                this.index = current + 1;
                this.lastReturned = current;
                Object key = map.keys[current];
                this.advanceIndex();
                return key;
            }
            default: {
                this.checkForComodification();
                int current = this.index;
                if (current >= map.length) {
                    throw new NoSuchElementException();
                }
                this.index = current + 1;
                this.lastReturned = current;
                Object[] values = map.values;
                Object value = values[this.lastReturned];
                this.advanceIndex();
                return value;
            }
        }
    }

    @Override
    public final void remove() {
        this.checkForComodification();
        if (this.lastReturned != -1) {
            // ensureMutable runs on the map before removeKeyAt. Refreshing expectedModCount
            // afterwards keeps this iterator's own removal from tripping checkForComodification on
            // the next call. Resetting lastReturned makes a second remove without next fail.
            this.map.ensureMutable();
            this.map.removeKeyAt(this.lastReturned);
            this.lastReturned = -1;
            this.expectedModCount = this.map.modCount;
        } else {
            Preconditions.throwIllegalState("Call next() before removing element from the iterator.");
        }

    }
}
