/*
 * Gives every thread it creates the same name, which shows in thread dumps and stack traces.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class FixedNameThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        // Every thread gets the same name and keeps default daemon and priority settings.
        return new Thread(runnable, "Verbanr");
    }
}
