package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Sequence helpers that build lazy sequences from a seed or a filter and collect results into
 * lists.
 */
public abstract class SequenceUtils extends CollectionUtilsBase {
    public static Object firstOrNull(final TraversalIterable sequence) {
        final FilterIterator iterator = new FilterIterator(sequence);
        // Returns null for an empty sequence, so a null result can also mean the first element
        // itself was null.
        if (!iterator.hasNext()) {
            return null;
        }

        return iterator.next();
    }

    public static LazySequence singleSequence(final Object seed, final Function1 function1) {
        // getClass() throws NullPointerException when function1 is null, which checks the argument
        // before any work.
        function1.getClass();
        // A null seed gives the shared empty sequence, and the function is never called.
        if (seed == null) {
            return NoItemsSequence.INSTANCE;
        }

        return new TraversalIterable(new ConstantFunction(seed, (byte) 2), function1, (byte) 2);
    }

    public static TraversalIterable mapNotNull(final LazySequence sequence, final Function1 function1) {
        function1.getClass();
        return new TraversalIterable(new FilteredSequence(sequence, function1), new PredicateLambda((byte) 8), (byte) 1);
    }

    /**
     * The result type depends on size. Zero elements give the shared NoItemsList, one gives
     * ObjectsUtil.listOf, and two or more give a fresh ArrayList.
     */
    public static List toList(final LazySequence sequence) {
        final Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return NoItemsList.INSTANCE;
        }

        final Object next = it.next();
        if (!it.hasNext()) {
            return ObjectsUtil.listOf(next);
        }

        final ArrayList arrayList = new ArrayList<>();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }

        return arrayList;
    }
}
