/*
 * Node of a lock-free doubly linked list whose links are read and swapped through Unsafe at
 * offsets found once in the static block. _next holds a node, a RemovedMarker wrapping the
 * following node once this one is removed, or an AtomicConsensus that readers finish with decide.
 * nextLive repairs _prev by scanning, and correctPrev points a neighbour's _prev here.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import sun.misc.Unsafe;

public class BaseValue {
   public static final AtomicReferenceFieldUpdater NEXT_UPDATER = AtomicReferenceFieldUpdater.newUpdater(BaseValue.class, Object.class, "_next");
   public static final long NEXT_OFFSET;
   public static final AtomicReferenceFieldUpdater PREV_UPDATER;
   public static final long PREV_OFFSET;
   public static final AtomicReferenceFieldUpdater REMOVED_UPDATER;
   public static final long REMOVED_OFFSET;
   /**
    * Caches the RemovedMarker wrapping this node, which a removed predecessor places in its _next.
    */
   private volatile Object _removedRef;
   private volatile Object _next;
   private volatile Object _prev;

   static {
      try {
         Unsafe unsafe = UnsafeAccess.UNSAFE;
         NEXT_OFFSET = unsafe.objectFieldOffset(BaseValue.class.getDeclaredField("_next"));
         PREV_UPDATER = AtomicReferenceFieldUpdater.newUpdater(BaseValue.class, Object.class, "_prev");
         PREV_OFFSET = unsafe.objectFieldOffset(BaseValue.class.getDeclaredField("_prev"));
         REMOVED_UPDATER = AtomicReferenceFieldUpdater.newUpdater(BaseValue.class, Object.class, "_removedRef");
         REMOVED_OFFSET = unsafe.objectFieldOffset(BaseValue.class.getDeclaredField("_removedRef"));
      } catch (Throwable thrown) {
         // The throw form lets the compiler treat the final offsets as assigned.
         throw rethrow(thrown);
      }
   }

   /**
    * A new node points to itself both ways, forming a one-node ring.
    */
   public BaseValue() {
      this._next = this;
      this._prev = this;
   }

   /**
    * Walks forward from _prev to the node whose next is this one, records it in _prev and returns
    * it, or returns null once this node is removed; last is the plain node before current, used to
    * unlink removed ones.
    */
   public final BaseValue nextLive() {
      retry:
      while(true) {
         Unsafe unsafe = UnsafeAccess.UNSAFE;
         long prevOffset = PREV_OFFSET;
         BaseValue prev = (BaseValue)unsafe.getObjectVolatile(this, prevOffset);
         BaseValue last = null;
         BaseValue current = prev;

         scan:
         while(current != null) {
            Unsafe access = UnsafeAccess.UNSAFE;
            long nextOffset = NEXT_OFFSET;
            Object next = access.getObjectVolatile(current, nextOffset);
            if (next == this) {
               // A different predecessor was found: swap it into _prev, restarting the scan if
               // another thread changed _prev first.
               if (prev != current) {
                  Unsafe swap;
                  do {
                     swap = UnsafeAccess.UNSAFE;
                     if (swap.compareAndSwapObject(this, PREV_OFFSET, prev, current)) {
                        return current;
                     }
                  } while(swap.getObjectVolatile(this, prevOffset) == prev);
                  continue retry;
               }

               return current;
            }

            if (this.isRemoved()) {
               return null;
            }

            if (next == null) {
               return current;
            }

            // Finish the pending operation for current, then rescan.
            if (next instanceof AtomicConsensus) {
               ((AtomicConsensus)next).decide(current);
               continue retry;
            }

            // current is removed: swing last's next past it to the wrapped node and resume from
            // last, or step back along current's _prev when no last is known.
            if (next instanceof RemovedMarker) {
               if (last != null) {
                  BaseValue replacement = ((RemovedMarker)next).value;
                  Unsafe swap;
                  do {
                     swap = UnsafeAccess.UNSAFE;
                     if (swap.compareAndSwapObject(last, NEXT_OFFSET, current, replacement)) {
                        current = last;
                        last = null;
                        continue scan;
                     }
                  } while(swap.getObjectVolatile(last, nextOffset) == current);
                  continue retry;
               }

               if (current == null) {
                  throw new ClassCastException();
               }

               current = (BaseValue)access.getObjectVolatile(current, prevOffset);
            } else {
               last = current;
               current = (BaseValue)next;
            }
         }

         // Reached only after reading a null _prev link.
         throw new ClassCastException();
      }
   }

   /**
    * Points next's _prev at this node while next still follows it; if this node was removed
    * meanwhile, next.nextLive repairs the link again.
    */
   public final void correctPrev(BaseValue next) {
      while(next != null) {
         Unsafe unsafe = UnsafeAccess.UNSAFE;
         long prevOffset = PREV_OFFSET;
         BaseValue prev = (BaseValue)unsafe.getObjectVolatile(next, prevOffset);
         if (this.nextResolved() != next) {
            return;
         }

         Object current;
         do {
            Unsafe swap = UnsafeAccess.UNSAFE;
            if (swap.compareAndSwapObject(next, PREV_OFFSET, prev, this)) {
               if (this.isRemoved()) {
                  next.nextLive();
               }
               return;
            }

            if (next == null) {
               throw new ClassCastException();
            }

            current = swap.getObjectVolatile(next, prevOffset);
         } while(current == prev);
      }

      throw new ClassCastException();
   }

   /**
    * Finishes any AtomicConsensus in _next and rereads, so callers see a node, a RemovedMarker or
    * null.
    */
   public final Object nextResolved() {
      while(true) {
         Object next = UnsafeAccess.UNSAFE.getObjectVolatile(this, NEXT_OFFSET);
         if (!(next instanceof AtomicConsensus)) {
            return next;
         }

         ((AtomicConsensus)next).decide(this);
      }
   }

   /**
    * Returns the node after this one, unwrapping a RemovedMarker.
    */
   public final BaseValue prevResolved() {
      Object next = this.nextResolved();
      RemovedMarker removed;
      if (next instanceof RemovedMarker) {
         removed = (RemovedMarker)next;
      } else {
         removed = null;
      }

      if (removed != null) {
         return removed.value;
      }

      return (BaseValue)next;
   }

   /**
    * When this node is removed, falls back along _prev links to the first node not removed.
    */
   public final BaseValue prevLive() {
      BaseValue node = this.nextLive();
      if (node == null) {
         long prevOffset = PREV_OFFSET;
         BaseValue prev;
         for (prev = (BaseValue)UnsafeAccess.UNSAFE.getObjectVolatile(this, prevOffset); prev.isRemoved(); prev = (BaseValue)UnsafeAccess.UNSAFE.getObjectVolatile(prev, prevOffset)) {
         }

         return prev;
      }

      return node;
   }

   /**
    * Removed means the resolved next link is a RemovedMarker.
    */
   public boolean isRemoved() {
      return this.nextResolved() instanceof RemovedMarker;
   }

   @Override
   public String toString() {
      return new NodeNameFormatter(this) + "@" + MainThread.addressOf(this);
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
