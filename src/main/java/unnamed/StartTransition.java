/*
 * Returned from a start request, with the generation, the started flag and the prior
 * ConnectionState held in final fields.
 */
package unnamed;

/**
 * Result of a start request: the generation it applies to, whether it began a new start, and the
 * state the tunnel was in.
 */
public final class StartTransition {
    public final long generation;
    public final boolean started;
    public final ConnectionState status;

    public StartTransition(long generation, boolean started, ConnectionState status) {
        this.generation = generation;
        this.started = started;
        this.status = status;
    }
}
