/*
 * Describes a callable declaration, with boolean queries for its function modifiers.
 */
package unnamed;

public interface FunctionDescriptor extends Callable, Declaration {
   boolean isExternal();

   boolean isInfix();

   boolean isInline();

   boolean isOperator();

   boolean isSuspend();
}
