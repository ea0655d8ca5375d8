/*
 * Holds one key and value in final fields; mapOf puts each pair into its map in the order given.
 */
package unnamed;

/**
 * One key and value for MapUtils.mapOf.
 */
public final class MapEntry {
    public final Object key;
    public final Object value;

    public MapEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
