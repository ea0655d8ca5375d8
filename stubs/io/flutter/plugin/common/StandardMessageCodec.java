// Stand-in for the Flutter engine's StandardMessageCodec: only its shared INSTANCE, which the app
// hands to its platform view factory.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
