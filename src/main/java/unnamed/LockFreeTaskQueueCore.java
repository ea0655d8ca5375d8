/*
 * A bounded ring buffer of tasks whose head index, tail index and frozen and closed flags share
 * one long, updated by compare-and-swap through Unsafe. Producers reserve a slot by advancing the
 * tail and then store the task; consumers advance the head and then clear the slot. When the ring
 * fills, next() freezes it and copies the live range into a successor of twice the capacity, with
 * placeholders for slots whose task is not stored yet. A producer that finds its queue frozen
 * after storing fills those placeholders, and removeFirstOrNull returns REMOVE_FROZEN_SYMBOL so
 * callers move on to the successor.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

import sun.misc.Unsafe;

// State layout: bits 0-29 head index, bits 30-59 tail index, bit 60 frozen, bit 61 closed.
public final class LockFreeTaskQueueCore {
   /**
    * Unsafe field offsets for _next and _state, used by every atomic read and swap on those
    * fields.
    */
   public static final long NEXT_OFFSET;
   public static final long STATE_OFFSET;
   public static final ContextHolder REMOVE_FROZEN_SYMBOL;
   /**
    * Successor queue, set at most once by compare-and-swap from null in next().
    */
   private volatile Object _next;
   private volatile long _state;
   public final AtomicReferenceArray array;
   public final int capacity;
   public final int mask;
   public final boolean singleConsumer;

   public LockFreeTaskQueueCore(int capacity, boolean singleConsumer) {
      this.capacity = capacity;
      this.singleConsumer = singleConsumer;
      this.mask = capacity - 1;
      this.array = new AtomicReferenceArray(capacity);
      // Capacity must be a power of two whose mask fits the 30-bit index fields: 8 gives mask 7
      // and 8 & 7 == 0 passes, while 6 & 5 == 4 fails.
      if (this.mask > 1073741823) {
         Preconditions.throwIllegalState("Check failed.");
         throw null;
      }
      if ((capacity & this.mask) != 0) {
         Preconditions.throwIllegalState("Check failed.");
         throw null;
      }
   }

   // Returns 0 when added, 1 when full or frozen, 2 when closed.
   public final int addLast(Runnable task) {
      while (true) {
         Unsafe unsafe = UnsafeHolder.unsafe;
         long state = unsafe.getLongVolatile(this, STATE_OFFSET);
         // Frozen or closed already; closed takes priority in the return code.
         if ((0x3000000000000000L & state) != 0L) {
            if ((state & 0x2000000000000000L) != 0L) {
               return 2;
            }
            return 1;
         }

         int head = (int) (0x3fffffffL & state);
         int tail = (int) ((0xfffffffc0000000L & state) >> 30);
         int mask = this.mask;
         // Full at capacity - 2 elements: with capacity 8, head 0 and tail 6, (6 + 2) & 7 equals 0
         // & 7.
         if ((tail + 2 & mask) == (head & mask)) {
            return 1;
         }

         // With several consumers, a slot still holding an element cannot be reused yet, because
         // the consumer that advanced the head clears the slot only afterwards.
         if (this.singleConsumer || this.array.get(tail & mask) == null) {
            // Keeps the flag bits and the head, and stores tail + 1 wrapped to 30 bits.
            long newState = 0xf00000003fffffffL & state | (long) (tail + 1 & 0x3fffffff) << 30;
            if (unsafe.compareAndSwapLong(this, STATE_OFFSET, state, newState)) {
               this.array.set(mask & tail, task);
               LockFreeTaskQueueCore q = this;
               // Copy the element into the successor queues if this one got frozen meanwhile.
               while ((UnsafeHolder.unsafe.getLongVolatile(q, STATE_OFFSET) & 0x1000000000000000L) != 0L) {
                  q = q.next();
                  AtomicReferenceArray nextArray = q.array;
                  int index = q.mask & tail;
                  Object element = nextArray.get(index);
                  // Only a placeholder carrying this task's tail index is replaced.
                  if (element instanceof IntReference && ((IntReference) element).value == tail) {
                     nextArray.set(index, task);
                  } else {
                     q = null;
                  }

                  if (q == null) {
                     break;
                  }
               }

               return 0;
            }
            continue;
         }

         // Small queues, or ones more than half full, report full instead of spinning; otherwise
         // the loop retries.
         int capacity = this.capacity;
         if (capacity < 1024 || ((tail - head) & 0x3fffffff) > (capacity >> 1)) {
            break;
         }
      }
      return 1;
   }

   /**
    * Sets the closed flag unless the queue is frozen; returns true when the queue is closed now or
    * was closed before, and false when it is frozen.
    */
   public final boolean close() {
      long state;
      do {
         state = UnsafeHolder.unsafe.getLongVolatile(this, STATE_OFFSET);
         if ((state & 0x2000000000000000L) != 0L) {
            return true;
         }

         if ((state & 0x1000000000000000L) != 0L) {
            return false;
         }
      } while(!UnsafeHolder.unsafe.compareAndSwapLong(this, STATE_OFFSET, state, (state | 0x2000000000000000L)));

      return true;
   }

   /**
    * Freezes this queue if needed and returns its successor, building it on the first call; every
    * caller gets the same successor.
    */
   public final LockFreeTaskQueueCore next() {
      while (true) {
         Unsafe unsafe = UnsafeHolder.unsafe;
         long state = unsafe.getLongVolatile(this, STATE_OFFSET);
         long frozenState;
         if ((state & 0x1000000000000000L) != 0L) {
            frozenState = state;
         } else {
            frozenState = 0x1000000000000000L | state;
            if (!unsafe.compareAndSwapLong(this, STATE_OFFSET, state, frozenState)) {
               continue;
            }
         }

         while (true) {
            LockFreeTaskQueueCore newQ = (LockFreeTaskQueueCore) UnsafeHolder.unsafe.getObjectVolatile(this, NEXT_OFFSET);
            if (newQ != null) {
               return newQ;
            }

            // Copies slots from head up to tail into the new array at the same index under the new
            // mask; an empty slot becomes an IntReference holding its index so the late producer
            // can fill it.
            LockFreeTaskQueueCore created = new LockFreeTaskQueueCore(this.capacity << 1, this.singleConsumer);
            int h = (int) (0x3fffffffL & frozenState);
            int t = (int) ((0xfffffffc0000000L & frozenState) >> 30);
            while (true) {
               int mask = this.mask;
               int index = h & mask;
               if (index == (mask & t)) {
                  break;
               }

               Object element = this.array.get(index);
               if (element == null) {
                  element = new IntReference(h);
               }

               created.array.set(created.mask & h, element);
               h++;
            }

            // The successor starts with the same head, tail and closed flag, but not frozen.
            UnsafeHolder.unsafe.putLongVolatile(created, STATE_OFFSET, frozenState & 0xefffffffffffffffL);

            Unsafe casUnsafe;
            do {
               casUnsafe = UnsafeHolder.unsafe;
            } while (!casUnsafe.compareAndSwapObject(this, NEXT_OFFSET, null, created)
                  && casUnsafe.getObjectVolatile(this, NEXT_OFFSET) == null);
         }
      }
   }

   public final Object removeFirstOrNull() {
      while (true) {
         Unsafe unsafe = UnsafeHolder.unsafe;
         long state = unsafe.getLongVolatile(this, STATE_OFFSET);
         if ((state & 0x1000000000000000L) != 0L) {
            return REMOVE_FROZEN_SYMBOL;
         }

         int head = (int) (state & 0x3fffffffL);
         int mask = this.mask;
         int index = mask & head;
         // Empty when head and tail map to the same slot.
         if (((int) ((0xfffffffc0000000L & state) >> 30) & mask) == index) {
            return null;
         }

         AtomicReferenceArray array = this.array;
         Object element = array.get(index);
         boolean singleConsumer = this.singleConsumer;
         // A null slot means a producer has reserved it but not stored yet; several consumers
         // spin, while a single consumer returns null.
         if (element == null) {
            if (!singleConsumer) {
               continue;
            }
         } else if (!(element instanceof IntReference)) {
            head++;
            long newHead = head & 0x3fffffff;
            if (unsafe.compareAndSwapLong(this, STATE_OFFSET, state, state & ~0x3fffffffL | newHead)) {
               array.set(index, null);
               return element;
            }

            // With one consumer, a failed swap means only the tail or the flag bits changed, so
            // the element still belongs to this consumer; the head is moved past it in the first
            // unfrozen queue of the chain.
            LockFreeTaskQueueCore q = this;
            if (singleConsumer) {
               // Advance the head in this queue or in its frozen successors.
               while (true) {
                  Unsafe loopUnsafe = UnsafeHolder.unsafe;
                  long qState = loopUnsafe.getLongVolatile(q, STATE_OFFSET);
                  int qHead = (int) (qState & 0x3fffffffL);
                  if ((qState & 0x1000000000000000L) != 0L) {
                     q = q.next();
                  } else {
                     if (!loopUnsafe.compareAndSwapLong(q, STATE_OFFSET, qState, qState & ~0x3fffffffL | newHead)) {
                        continue;
                     }

                     q.array.set(qHead & q.mask, null);
                     q = null;
                  }

                  if (q == null) {
                     return element;
                  }
               }
            }
            continue;
         }
         // Reached for a placeholder, or for a null slot with a single consumer: the next task is
         // not stored yet.
         return null;
      }
   }

   static {
      try {
         Unsafe unsafe = UnsafeHolder.unsafe;
         NEXT_OFFSET = unsafe.objectFieldOffset(LockFreeTaskQueueCore.class.getDeclaredField("_next"));
         STATE_OFFSET = unsafe.objectFieldOffset(LockFreeTaskQueueCore.class.getDeclaredField("_state"));
         REMOVE_FROZEN_SYMBOL = new ContextHolder("REMOVE_FROZEN", (byte) 1);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Rethrows any Throwable unchecked, so the static initializer can pass on reflective failures.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
