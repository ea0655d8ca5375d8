/*
 * A three-valued phase marker; the enum itself defines no transitions.
 */
package unnamed;

/**
 * The phases of an AdLoadCollector. CLOSED is terminal.
 */
public enum CollectorPhase {
    COLLECTING,
    WAITING,
    CLOSED
}
