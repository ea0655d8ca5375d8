/*
 * Wraps a BaseValue to mark it as removed, printed as Removed[value].
 */
package unnamed;

public final class RemovedMarker {
    public final BaseValue value;

    public RemovedMarker(BaseValue value) {
        this.value = value;
    }

    @Override
    public final String toString() {
        return "Removed[" + this.value + "]";
    }
}
