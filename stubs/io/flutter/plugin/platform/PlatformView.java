// Stand-in for the Flutter engine's PlatformView: an Android view that Dart embeds in its UI.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    /** Called once when Dart no longer shows the view; the view is removed afterwards. */
    void dispose();
}
