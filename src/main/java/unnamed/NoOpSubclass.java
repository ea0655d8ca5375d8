/*
 * Final subclass of Base that declares no members, so it behaves exactly like Base.
 */
package unnamed;

public final class NoOpSubclass extends Base {
}
