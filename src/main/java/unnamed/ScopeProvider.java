/*
 * Supplies a scope value together with a flag that says whether it is enabled.
 */
package unnamed;

public interface ScopeProvider {
   ConstantResult getScope();

   boolean isEnabled();
}
