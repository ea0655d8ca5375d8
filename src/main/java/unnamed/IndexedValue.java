/*
 * Immutable pair of an int index and a nullable value. Two instances are equal when the indexes
 * match and Objects.equals holds for the values. hashCode is 31 times the index plus the value's
 * hash, or 0 for null; for example, index 2 with a null value gives 62.
 */
package unnamed;

import java.util.Objects;

public final class IndexedValue {
    public final int index;
    public final Object value;

    public IndexedValue(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IndexedValue)) {
            return false;
        }
        IndexedValue other = (IndexedValue) obj;
        if (index != other.index || !Objects.equals(value, other.value)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int iHashCode = Integer.hashCode(index) * 31;
        Object obj = value;
        return iHashCode + (obj == null ? 0 : obj.hashCode());
    }

    @Override
    public String toString() {
        return "IndexedValue(index=" + index + ", value=" + value + ')';
    }
}
