/*
 * An Enumerable with no elements: iterator() always returns the shared EmptyIterator.INSTANCE.
 */
package unnamed;

import java.util.Iterator;

public final class EmptyIterable implements Enumerable {
   public static final EmptyIterable EMPTY = new EmptyIterable();

   @Override
   public final Iterator iterator() {
      return EmptyIterator.INSTANCE;
   }
}
