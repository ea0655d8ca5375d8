// Stand-in for the Flutter engine's MethodCall: a method name and its arguments, as received from
// or sent to Dart.
package io.flutter.plugin.common;

/**
 * Flutter's also has argument(key) and hasArgument(key).
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        if (method == null) {
            throw new IllegalArgumentException("method must not be null");
        }
        this.method = method;
        this.arguments = arguments;
    }
}
