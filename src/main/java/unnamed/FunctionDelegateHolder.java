/*
 * Lets an implementer expose the FunctionDelegate it holds through one accessor.
 */
package unnamed;

public interface FunctionDelegateHolder {
    FunctionDelegate getFunctionDelegate();
}
