// Stand-in for the Flutter engine's FlutterEngine: owns the Dart executor (the messenger for
// platform channels) and the platform views controller. There is no Dart VM; a host plays Dart's
// part through these two.
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController;

    public FlutterEngine(Activity activity) {
        platformViewsController = new PlatformViewsController(activity);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /** Disposes the platform views that remain. */
    public void destroy() {
        // Flutter's destroy also detaches plugins and stops Dart, while this one only disposes
        // views.
        platformViewsController.disposeAll();
    }
}
