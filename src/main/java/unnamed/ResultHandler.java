package unnamed;

/**
 * Creates the result object for a MethodCall2, given the continuation argument.
 */
public interface ResultHandler {
    Object create(MethodCall2 methodCall, r3 continuation);
}
