package unnamed;

/**
 * Immutable holder of one ResultCallback. toString renders it as "WaiterEB(<event>)".
 */
public final class WaiterEvent {
    public final ResultCallback event;

    public WaiterEvent(ResultCallback result) {
        this.event = result;
    }

    @Override
    public final String toString() {
        return "WaiterEB(" + this.event + ")";
    }
}
