/*
 * The three tile appearances, in declaration order: active, inactive and unavailable.
 */
package unnamed;

/**
 * How the Quick Settings tile is drawn.
 */
public enum TileState {
    ACTIVE,
    INACTIVE,
    UNAVAILABLE
}
