/*
 * Two directions for a split: top-down or bottom-up.
 */
package unnamed;

public enum SplitDirection {
    TOP_DOWN,
    BOTTOM_UP
}
