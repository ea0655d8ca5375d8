/*
 * Builds lazy Enumerable sequences from the wrapper types in this package and drains them into
 * lists or a first element. The builders only wrap their inputs, so nothing is iterated until
 * toList, firstOrNull or another consumer asks for elements.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;

public abstract class SequencesKt extends SequenceBase {
    public static FlatteningSequence concatSequences(IterableWrapper iterableWrapper, FilteredSequence filteredSequence) {
        // Both parts go into an array-backed IterableWrapper of kind 0, which FlatteningSequence
        // uses as its sources.
        Enumerable[] parts = new Enumerable[2];
        parts[0] = iterableWrapper;
        parts[1] = filteredSequence;
        IterableWrapper sources = new IterableWrapper(parts, (byte) 0);
        TransformConfig transformConfig = new TransformConfig((byte) 7);
        return new FlatteningSequence(sources, new TransformConfig((byte) 8), transformConfig);
    }

    public static Object firstOrNull(FilteredSequence filteredSequence) {
        // Returns null both for an empty sequence and for one whose first element is null, so
        // callers cannot tell the two apart.
        Iterator it = new FilteringIterator(filteredSequence);
        if (it.hasNext()) {
            return it.next();
        }
        return null;
    }

    public static final Enumerable sequenceOrEmpty(Object obj, Function1 function1) {
        function1.getClass();
        // A null seed gives the shared empty iterable; function1 is null-checked first, so a null
        // function fails even then.
        if (obj == null) {
            return EmptyIterable.EMPTY;
        }
        StatusSupplier statusSupplier = new StatusSupplier(obj, (byte) 3);
        return new FileTree(statusSupplier, function1, (byte) 1);
    }

    public static List toList(Enumerable enumerable) {
        enumerable.getClass();
        Iterator<Object> it = enumerable.iterator();
        // Empty and one-element sequences return the shared empty list and a singleton, so only
        // longer ones allocate an ArrayList. The iterator is consumed, so a single-use source is
        // spent afterwards.
        if (!it.hasNext()) {
            return EmptyList.INSTANCE;
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return FlowUtilsKt.singletonListOf(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }

    public static final FilteredSequence transformSequence(Enumerable enumerable, Function1 function1) {
        function1.getClass();
        // Nothing is applied here; the function is only stored in TransformedSource for when the
        // result is iterated.
        TransformedSource transformedSource = new TransformedSource(enumerable, function1);
        TransformConfig transformConfig = new TransformConfig((byte) 9);
        return new FilteredSequence(transformedSource, false, transformConfig);
    }
}
