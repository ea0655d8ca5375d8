/*
 * Static helpers for primitive and object arrays: ranged copies through System.arraycopy,
 * default-argument variants driven by a bit mask, a bounded copy-of-range, fills, a linear search
 * and list conversion. Each method null-checks its array arguments with getClass(), so a null
 * array fails with NullPointerException before any element is touched. Ranges are half-open:
 * startIndex is included and endIndex is not.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class ArrayUtils extends FlowUtilsKt {
    /**
     * Copies endIndex - startIndex elements; with startIndex 2, endIndex 5 and destinationOffset
     * 0, source[2..4] lands in destination[0..2]. System.arraycopy checks the bounds and throws
     * IndexOutOfBoundsException on overrun. The parameter order differs from the other copy
     * methods.
     */
    public static void copyIntRange(int destinationOffset, int startIndex, int[] source, int[] destination, int endIndex) {
        source.getClass();
        destination.getClass();
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static void copyFloatRange(float[] source, float[] destination, int destinationOffset, int startIndex, int endIndex) {
        source.getClass();
        destination.getClass();
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static void copyLongRange(long[] source, long[] destination, int destinationOffset, int startIndex, int endIndex) {
        source.getClass();
        destination.getClass();
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static void copyObjectRange(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
        source.getClass();
        destination.getClass();
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    // The mask bits select defaults for omitted arguments.
    public static void copyInts(int destinationOffset, int endIndex, int[] source, int[] destination, int mask) {
        // Bit 2 resets destinationOffset to 0 and bit 8 sets endIndex to source.length; the copy
        // always starts at source index 0, so mask 10 copies all of source to the front of
        // destination.
        if ((mask & 2) != 0) {
            destinationOffset = 0;
        }
        if ((mask & 8) != 0) {
            endIndex = source.length;
        }
        copyIntRange(destinationOffset, 0, source, destination, endIndex);
    }

    public static void copyObjects(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex, int mask) {
        // Bits 2, 4 and 8 reset destinationOffset, startIndex and endIndex to 0, 0 and
        // source.length; mask 14 copies the whole source, while mask 0 uses every argument as
        // passed.
        if ((mask & 2) != 0) {
            destinationOffset = 0;
        }
        if ((mask & 4) != 0) {
            startIndex = 0;
        }
        if ((mask & 8) != 0) {
            endIndex = source.length;
        }
        copyObjectRange(source, destination, destinationOffset, startIndex, endIndex);
    }

    public static Object[] copyOfRangeObjects(int fromIndex, int toIndex, Object[] array) {
        Object[] copyOfRange;
        int length;
        array.getClass();
        int length2 = array.length;
        // Arrays.copyOfRange would pad with nulls past the end, so a toIndex above the length is
        // rejected here instead; fromIndex is still checked by Arrays.copyOfRange itself.
        if (toIndex <= length2) {
            copyOfRange = Arrays.copyOfRange(array, fromIndex, toIndex);
            copyOfRange.getClass();
            return copyOfRange;
        }
        length = length2;
        Preconditions.throwIndexOutOfBoundsFive("toIndex (", toIndex, ") is greater than size (", length, ").");
        return null;
    }

    public static void fillWithNulls(int fromIndex, int toIndex, Object[] array) {
        array.getClass();
        // Sets to null the slots from fromIndex up to but not including toIndex.
        Arrays.fill(array, fromIndex, toIndex, (Object) null);
    }

    // Fills every slot with 0x80 in each byte.
    public static void fillWithDefault(long[] array) {
        array.getClass();
        Arrays.fill(array, 0, array.length, -9187201950435737472L);
    }

    public static int indexOf(Object element, Object[] source) {
        source.getClass();
        // A null element is matched by identity and anything else by equals, since calling equals
        // on null would throw; the first matching index wins, and -1 means no match.
        if (element == null) {
            int length = source.length;
            for (int i = 0; i < length; i++) {
                if (source[i] == null) {
                    return i;
                }
            }
        } else {
            int length = source.length;
            for (int i = 0; i < length; i++) {
                if (element.equals(source[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static List asListOf(Object[] array) {
        array.getClass();
        if (array.length <= 0) {
            return EmptyList.INSTANCE;
        }
        if (array.length == 1) {
            return FlowUtilsKt.singletonListOf(array[0]);
        }
        // The list is built over a copy, so later writes to the caller's array do not show
        // through; Arrays.asList still gives a fixed-size list. Empty and one-element arrays get
        // the shared empty list and a singleton instead.
        Object[] copyOf = Arrays.copyOf(array, array.length);
        copyOf.getClass();
        List asList = Arrays.asList(copyOf);
        asList.getClass();
        return asList;
    }
}
