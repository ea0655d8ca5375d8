// Stand-in for the Flutter engine's MessageCodec: the app only names it as the type of a
// platform view factory's argument codec. Nothing is encoded here, because this stand-in passes
// messages and creation arguments as Java objects.
package io.flutter.plugin.common;

/**
 * Empty, unlike Flutter's, which declares encodeMessage and decodeMessage.
 */
public interface MessageCodec<T> {
}
