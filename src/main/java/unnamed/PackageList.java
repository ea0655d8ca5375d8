/*
 * Pairs a JSONArray with a valid flag and compares both fields. equals and hashCode call the
 * array's methods directly, so value must be non-null. The hash is 31 times the array's hash plus
 * Boolean.hashCode(valid), which is 1231 for true and 1237 for false.
 */
package unnamed;

import org.json.JSONArray;

public final class PackageList {
    public final JSONArray value;
    public final boolean valid;

    public PackageList(JSONArray value, boolean valid) {
        this.value = value;
        this.valid = valid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PackageList) {
            PackageList other = (PackageList) obj;
            if (!value.equals(other.value) || valid != other.valid) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (value.hashCode() * 31) + Boolean.hashCode(this.valid);
    }

    @Override
    public String toString() {
        return "PackageList(value=" + value + ", valid=" + valid + ')';
    }
}
