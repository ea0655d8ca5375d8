/*
 * Marker wrapping a RemovableItem; toString prints "Removed[item]".
 */
package unnamed;

public final class RemovedItem {
    @Override
    public final String toString() {
        return "Removed[" + this.item + "]";
    }

    public final RemovableItem item;

    public RemovedItem(RemovableItem item) {
        this.item = item;
    }
}
