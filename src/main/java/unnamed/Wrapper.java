/*
 * Holds a single ScopeProvider in a final field.
 */
package unnamed;

public final class Wrapper {
    public final ScopeProvider delegate;

    public Wrapper(ScopeProvider delegate) {
        this.delegate = delegate;
    }
}
