// Stand-in for the Flutter engine's PlatformViewFactory: makes the platform views of one view
// type. Creation arguments reach create() as Java objects, so the codec is accepted but not used.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {

    /**
     * Flutter's also exposes the codec through getCreateArgsCodec().
     */
    protected PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
