/*
 * Ordinals follow declaration order, from 0 for S to 4 for UNKNOWN.
 */
package unnamed;

public enum Tier {
    S,
    A,
    B,
    C,
    UNKNOWN;

    Tier() {
    }
}
