package unnamed;

/**
 * Immutable holder of one Waiter. toString renders it as "WaiterEB(<waiter>)".
 */
public final class WaiterEvent {
    public final Waiter waiter;

    public WaiterEvent(Waiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public final String toString() {
        return "WaiterEB(" + this.waiter + ")";
    }
}
