/*
 * Lazy filtered view of another Enumerable. Each iterator() call hands this object to a new
 * FilteringIterator, so nothing is evaluated when the view is built.
 */
package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;

public final class FilteredSequence implements Enumerable {
    public final Enumerable source;
    public final boolean sendWhen;
    public final Function1 predicate;

    public FilteredSequence(Enumerable sequence, boolean sendWhen, Function1 predicate) {
        this.source = sequence;
        this.sendWhen = sendWhen;
        this.predicate = predicate;
    }

    @Override
    public final Iterator iterator() {
        return new FilteringIterator(this);
    }
}
