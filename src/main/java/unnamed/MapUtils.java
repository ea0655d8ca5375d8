/*
 * Builds insertion-ordered LinkedHashMaps that are presized from the entry count, so filling them
 * does not trigger a rehash.
 */
package unnamed;

import java.util.LinkedHashMap;

/**
 * Builds maps that keep the order of their entries.
 */
public final class MapUtils {
    private MapUtils() {
    }

    public static LinkedHashMap mapOf(MapEntry... entries) {
        LinkedHashMap map = new LinkedHashMap(mapCapacity(entries.length));
        for (MapEntry entry : entries) {
            // A duplicate key keeps its first position but takes the later value, because put on
            // an existing key replaces the value without reordering.
            map.put(entry.key, entry.value);
        }
        return map;
    }

    /**
     * A hash map capacity that holds the given number of entries without rehashing.
     */
    public static int mapCapacity(int expectedSize) {
        // Small sizes just add one: 0 gives 1 and 2 gives 3.
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        // Example: 12 entries give (int)(12 / 0.75 + 1) = 17, and any size of 2^30 or more gets
        // Integer.MAX_VALUE.
        return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }
}
