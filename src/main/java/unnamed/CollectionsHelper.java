/*
 * Adds every element of an Iterable to a target collection, with one addAll for Collection sources
 * and an element-by-element loop for other sources.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public abstract class CollectionsHelper extends CollectionsBase {
   public static void addAll(Iterable source, AbstractCollection target) {
      // A null source throws NullPointerException here.
      source.getClass();
      if(source instanceof Collection) {
         target.addAll((Collection)source);
      } else {
         Iterator iterator = source.iterator();

         while(iterator.hasNext()) {
            target.add(iterator.next());
         }

      }
   }
}
