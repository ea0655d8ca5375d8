/*
 * A single-method source interface: collect takes a collector and a continuation handle.
 */
package unnamed;

/**
 * A flow: collect hands its values to the given MethodCall2 collector.
 */
public interface Flow {
    Object collect(MethodCall2 collector, r3 continuation);
}
