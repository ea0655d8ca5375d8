/*
 * Read-only iterator that walks the source iterator of a FilteredSequence and returns each element
 * after passing it through the sequence's filter function. hasNext defers to the source alone, so
 * each input element yields exactly one output.
 */
package unnamed;

import java.util.Iterator;

public final class MappingIterator implements Iterator, MappedMarker {
    public final FilteredSequence mapping;
    public final Iterator iterator;

    public MappingIterator(FilteredSequence filteredSequence) {
        this.mapping = filteredSequence;
        this.iterator = filteredSequence.source.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final Object next() {
        // When the source has no more elements, iterator.next throws before the function runs.
        return this.mapping.filter.invoke(this.iterator.next());
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
