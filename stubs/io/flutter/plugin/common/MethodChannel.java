// Stand-in for the Flutter engine's MethodChannel: a named channel on a BinaryMessenger. The app
// registers a handler for calls from Dart and sends calls to Dart with invokeMethod.
package io.flutter.plugin.common;

public class MethodChannel {

    /** Handles a method call from Dart and answers it through the result, now or later. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one method call: exactly one of these is to be called, once. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        if (messenger == null || name == null) {
            throw new IllegalArgumentException("messenger and name must not be null");
        }
        this.messenger = messenger;
        this.name = name;
    }

    /** Replaces this channel name's handler on the messenger; null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Sends a call to Dart. No answer is awaited. */
    public void invokeMethod(String method, Object arguments) {
        // Flutter's invokeMethod also has an overload that takes a Result for Dart's answer, and
        // this stub has none.
        messenger.send(name, new MethodCall(method, arguments));
    }
}
