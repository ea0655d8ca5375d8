/*
 * Combines the BaseListener, Flow and MethodCall2 contracts into one type without adding members.
 */
package unnamed;

public interface TunnelListener extends BaseListener, Flow, MethodCall2 {}
