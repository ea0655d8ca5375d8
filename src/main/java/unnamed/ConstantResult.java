/*
 * A BaseValue that is its own scope, always reports non-empty and enabled, and keeps BaseValue's
 * text form.
 */
package unnamed;

public final class ConstantResult extends BaseValue implements ScopeProvider {
    @Override
    public final ConstantResult getScope() {
        return this;
    }

    @Override
    public final String toString() {
        return super.toString();
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }
}
