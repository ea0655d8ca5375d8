/*
 * A Sequence whose iterator depends on type: 0 walks a file tree, 1 and 2 return the matching
 * iterator types, and any other value sorts another sequence. source and param mean different
 * things for each type.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class TraversalIterable implements Sequence {
   public final byte type;
   public final Object source;
   public final Object param;

   /**
    * Type 0 with the default BOTTOM_UP order.
    */
   public TraversalIterable(File root) {
      this.type = 0;
      this.source = root;
      this.param = Order.BOTTOM_UP;
   }

   @Override
   public final Iterator iterator() {
      switch(this.type) {
         case 0:
            return new FileTreeIterator(this);
         case 1:
            return new TraversalIterator(this);
         case 2:
            return new SequenceIterator(this);
         // source must be a TraversalIterable and param an ItemComparator, or the casts throw. All
         // items are collected before the first one is returned.
         default:
            // Collects the wrapped sequence and sorts it with the given comparator.
            TraversalIterable inner = (TraversalIterable) this.source;
            List list = new ArrayList();
            TraversalIterator iterator = new TraversalIterator(inner);

            while(iterator.hasNext()) {
               list.add(iterator.next());
            }

            ItemComparator comparator = (ItemComparator) this.param;
            // Lists of zero or one item are returned unsorted.
            if (list.size() > 1) {
               Collections.sort(list, comparator);
            }

            return list.iterator();
      }
   }

   /**
    * The caller must give a source and param that fit the type, since iterator casts them without
    * checks.
    */
   public TraversalIterable(Object source, Object param, byte type) {
      this.type = type;
      this.source = source;
      this.param = param;
   }
}
