package unnamed;

/**
 * Two traversal directions; the File constructor of TraversalIterable uses BOTTOM_UP.
 */
public enum Order {
   TOP_DOWN,
   BOTTOM_UP;
}
