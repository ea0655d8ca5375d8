/*
 * Declares a ServiceLifecycle that also reports a Class through getType.
 */
package unnamed;

public interface ClassProvider extends ServiceLifecycle {
   Class getType();
}
