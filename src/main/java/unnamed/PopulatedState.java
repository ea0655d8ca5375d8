/*
 * ScopeProvider that carries a fixed payload: getScope returns it, and isEnabled always returns
 * false.
 */
package unnamed;

public final class PopulatedState implements ScopeProvider {
    public final ConstantResult payload;

    public PopulatedState(ConstantResult payload) {
        this.payload = payload;
    }

    @Override
    public final ConstantResult getScope() {
        return this.payload;
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }
}
