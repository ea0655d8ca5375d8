/*
 * Provides a doubly linked list node whose next and prev links are read and swapped through Unsafe
 * field offsets, without locks. Subclasses decide when a node counts as removed. remove unlinks
 * this node by pointing its nearest live predecessor and its nearest live successor at each other
 * with compare-and-swap. It retries while concurrent removals change those neighbours. A next link
 * holding the closed token reads as null.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import sun.misc.Unsafe;

public abstract class LockFreeLinkedListNode {
   public static final long nextOffset;
   public static final AtomicReferenceFieldUpdater prevUpdater;
   public static final long prevOffset;
   private volatile Object _next;
   private volatile Object _prev;

   static {
      try {
         Unsafe unsafe = UnsafeAccess.unsafe;
         nextOffset = unsafe.objectFieldOffset(LockFreeLinkedListNode.class.getDeclaredField("_next"));
         prevUpdater = AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode.class, Object.class, "_prev");
         prevOffset = unsafe.objectFieldOffset(LockFreeLinkedListNode.class.getDeclaredField("_prev"));
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   public LockFreeLinkedListNode(Item prev) {
      this._prev = prev;
   }

   public final void clearPrev() {
      prevUpdater.lazySet(this, null);
   }

   public final LockFreeLinkedListNode getNext() {
      Object next = UnsafeAccess.unsafe.getObjectVolatile(this, nextOffset);
      // The closed token is a sentinel stored in _next and must not reach callers as a node.
      if (next == FlowUtilsKt.closedToken) {
         return null;
      }
      return (LockFreeLinkedListNode) next;
   }

   public final void remove() {
      // With no successor, or a closed one, there is nothing to relink and remove returns at once.
      if (getNext() == null) {
         return;
      }
      retry: while (true) {
         Unsafe unsafe = UnsafeAccess.unsafe;
         long offset = prevOffset;
         // skip back over predecessors that are removed themselves
         LockFreeLinkedListNode prev;
         for (prev = (LockFreeLinkedListNode) unsafe.getObjectVolatile(this, offset); prev != null && prev.isRemoved(); prev = (LockFreeLinkedListNode) UnsafeAccess.unsafe.getObjectVolatile(prev,
               offset)) {}
         LockFreeLinkedListNode candidate = getNext();
         // getClass throws if another thread has cleared the successor since the check above.
         candidate.getClass();
         while (true) {
            LockFreeLinkedListNode next = candidate;
            if (next.isRemoved()) {
               candidate = next.getNext();
               if (candidate != null) {
                  continue;
               }
            }
            while (true) {
               Object expected = UnsafeAccess.unsafe.getObjectVolatile(next, offset);
               // A successor whose prev is already null keeps null, so only linked successors are
               // pointed back at prev.
               LockFreeLinkedListNode update = expected == null ? null : prev;
               Unsafe current;
               do {
                  current = UnsafeAccess.unsafe;
                  if (current.compareAndSwapObject(next, LockFreeLinkedListNode.prevOffset, expected, update)) {
                     if (prev != null) {
                        current.putObjectVolatile(prev, nextOffset, next);
                     }
                     // If either chosen neighbour was removed in the meantime, the search restarts
                     // from the top so that no removed node stays linked.
                     if (next.isRemoved() && next.getNext() != null || prev != null && prev.isRemoved()) {
                        continue retry;
                     }
                     return;
                  }
               } while (current.getObjectVolatile(next, offset) == expected);
            }
         }
      }
   }

   public abstract boolean isRemoved();

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
