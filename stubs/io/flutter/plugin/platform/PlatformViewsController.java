// Stand-in for the Flutter engine's PlatformViewsController: holds the registry and the platform
// views that exist. A host asks it to create views, as the engine does when Dart asks.
// Created views are added to the activity's content view; call these on the main thread.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Activity activity;
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private final Map<Integer, PlatformView> views = new LinkedHashMap<>();

    public PlatformViewsController(Activity activity) {
        this.activity = activity;
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    // ---- Host side: what the engine does for Dart ----

    /**
     * Calls the view type's factory with the activity as context and adds the view to the
     * activity's content (android.R.id.content) with the given layout width and height (pixels,
     * or MATCH_PARENT / WRAP_CONTENT). It is attached at once if the activity's window is, and
     * laid out on the next frame.
     */
    public PlatformView createView(String viewType, int viewId, Object args, int width, int height) {
        PlatformViewFactory factory = registry.getFactory(viewType);
        if (factory == null) {
            throw new IllegalStateException("No platform view factory for type " + viewType);
        }
        if (views.containsKey(viewId)) {
            throw new IllegalStateException("A platform view with id " + viewId + " already exists");
        }
        PlatformView platformView = factory.create(activity, viewId, args);
        View view = platformView.getView();
        if (view == null) {
            throw new IllegalStateException("Platform view " + viewId + " returned no view");
        }
        views.put(viewId, platformView);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Flutter composites platform views inside its FlutterView, while here they are added
        // straight to the activity's content layout.
        content.addView(view, new FrameLayout.LayoutParams(width, height));
        return platformView;
    }

    /** Disposes every live view and removes it from the screen, as the engine does when it is destroyed. */
    public void disposeAll() {
        for (PlatformView platformView : views.values()) {
            View view = platformView.getView();
            platformView.dispose();
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        views.clear();
    }
}
