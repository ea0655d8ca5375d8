/*
 * Chooses the dispatcher exposed as mainDispatcher once, at class load, from the
 * kotlinx.coroutines.main.delay system property.
 */
package unnamed;

public abstract class MainDispatcherHolder {
    public static final DelayProvider mainDispatcher;

    static {
        final int processorCount = ProcessorInfo.processorCount;
        String property = null;
        try {
            property = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (final SecurityException ex) {
            // An unreadable property leaves the fallback in place.
        }
        DelayProvider value;
        boolean compare = true;
        // compare stays true unless the property parses as true. Both "false" and an unset
        // property therefore select FallbackExecutor.
        if (property != null) {
            compare = !Boolean.parseBoolean(property);
        }
        if (compare) {
            value = FallbackExecutor.INSTANCE;
        } else {
            MainDispatcherBase registered = DispatcherRegistry.main;
            MainDispatcher loaded = MainDispatcherLoader.dispatcher;
            value = loaded;
            MainDispatcher immediate = loaded != null ? loaded.immediate : null;
            // The loaded main dispatcher is used only when the property is true and a dispatcher
            // was loaded.
            if (value == null) {
                value = FallbackExecutor.INSTANCE;
            }
        }
        mainDispatcher = value;
    }
}
