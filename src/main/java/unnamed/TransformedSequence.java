/*
 * Wraps source with a transformer, which must not be null, and a limit. Each iterator call builds
 * a fresh FileTreeIterator over this object, and that iterator does the traversal.
 */
package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;

public final class TransformedSequence implements Enumerable {
   public final Enumerable source;
   public final Function1 transformer;
   public final TransformConfig limit;

   public TransformedSequence(Enumerable source, Function1 transformer, TransformConfig limit) {
      transformer.getClass();
      this.source = source;
      this.transformer = transformer;
      this.limit = limit;
   }

   @Override
   public final Iterator iterator() {
      return new FileTreeIterator(this);
   }
}
