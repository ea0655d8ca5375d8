/*
 * Joins ValueSource, SuspendableAction and FlowCollector into one type, with no members of its
 * own.
 */
package unnamed;

public interface CompositeListener extends ValueSource, SuspendableAction, FlowCollector {
}
