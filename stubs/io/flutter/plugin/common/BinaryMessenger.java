// Stand-in for the Flutter engine's BinaryMessenger: the link between platform channels and the
// Dart side. The app only passes it around as a type; the two members below are what this
// stand-in's MethodChannel needs. Messages pass as plain Java objects, with no byte encoding.
package io.flutter.plugin.common;

/**
 * Flutter's own interface has send(String, ByteBuffer) and setMessageHandler instead.
 */
public interface BinaryMessenger {

    /** Registers the handler for calls from Dart on the named channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a method call from the app to Dart on the named channel. */
    void send(String channel, MethodCall call);
}
