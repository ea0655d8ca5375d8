/*
 * Function reference, shared as INSTANCE, that builds an Item from a numeric id and a previous
 * Item, reusing the previous one's owner.
 */
package unnamed;

import java.util.Objects;

import kotlin.jvm.functions.Function2;

public final class SegmentFactory extends FunctionReferenceBase implements Function2 {
   public static final SegmentFactory INSTANCE = new SegmentFactory(2, Limits.class, "createSegment", "createSegment(JLkotlinx/coroutines/channels/ChannelSegment;)Lkotlinx/coroutines/channels/ChannelSegment;", 1);

   @Override
   public final Object invoke(Object id, Object prev) {
      long index = ((Number)id).longValue();
      Item previous = (Item)prev;
      Item emptyItem = Limits.EMPTY_ITEM;
      // previous and its owner must be non-null, or this throws NullPointerException; for id 3 the
      // result is Item(3, previous, previous.owner, 0).
      return new Item(index, previous, Objects.requireNonNull(previous.owner), 0);
   }

   public SegmentFactory(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }
}
