/*
 * Mutable, serializable box around one value; toString prints the value and gives "null" while the
 * box is empty.
 */
package unnamed;

import java.io.Serializable;

public final class ObjectHolder implements Serializable {
    public Object value;

    @Override
    public final String toString() {
        return String.valueOf(this.value);
    }
}
