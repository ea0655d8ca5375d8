/*
 * Presents a window of another IndexedCollection that starts at offset and is size elements long.
 * It maps each index i to offset + i in the backing list without copying.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class RangeList extends IndexedCollection implements RandomAccess {
   public final IndexedCollection list;
   public final int offset;
   public final int size;

   public RangeList(IndexedCollection list, int fromIndex, int toIndex) {
      super(0);
      this.list = list;
      this.offset = fromIndex;
      FlowUtilsKt.checkRange(fromIndex, toIndex, list.getSize());
      // Bounds are checked against the backing size only once, here, and size stays fixed
      // afterwards.
      this.size = toIndex - fromIndex;
   }

   @Override
   public final int getSize() {
      return this.size;
   }

   @Override
   public final Object get(int index) {
      int size = this.size;
      if (index >= 0 && index < size) {
         return this.list.get(this.offset + index);
      }
      Preconditions.throwIndexOutOfBoundsFour("index: ", index, ", size: ", size);
      return null;
   }

   @Override
   public final List subList(int fromIndex, int toIndex) {
      FlowUtilsKt.checkRange(fromIndex, toIndex, this.size);
      int offset = this.offset;
      // Nested ranges share the same backing list. Taking 2..5 of a view with offset 10 gives
      // offset 12 and size 3.
      return new RangeList(this.list, fromIndex + offset, offset + toIndex);
   }
}
