// Stand-in for the Flutter engine's PlatformViewRegistry: the platform view factories by view type.
package io.flutter.plugin.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class here, while Flutter's is an interface that offers only registerViewFactory.
 */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

    /** Registers the factory for a view type; false if the type already has one. */
    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewType, factory) == null;
    }

    /** The factory registered for the view type, or null. */
    public PlatformViewFactory getFactory(String viewType) {
        return factories.get(viewType);
    }
}
