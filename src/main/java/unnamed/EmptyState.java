/*
 * ScopeProvider that has no scope: getScope always returns null, and isEnabled returns the flag
 * given at construction, which toString shows as Active or New.
 */
package unnamed;

public final class EmptyState implements ScopeProvider {
    public final boolean active;

    public EmptyState(boolean active) {
        this.active = active;
    }

    @Override
    public final ConstantResult getScope() {
        return null;
    }

    public final String toString() {
        return "Empty{" + (this.active ? "Active" : "New") + '}';
    }

    @Override
    public final boolean isEnabled() {
        return this.active;
    }
}
