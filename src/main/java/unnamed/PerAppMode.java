/*
 * The three per-app routing modes; their ordinals 0, 1 and 2 follow the declaration order.
 */
package unnamed;

/**
 * Per-app routing mode; parsePerAppSettings relies on this order.
 */
public enum PerAppMode {
    GLOBAL,
    WHITELIST,
    BLACKLIST
}
