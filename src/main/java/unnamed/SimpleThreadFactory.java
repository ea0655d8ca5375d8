/*
 * Makes plain threads for each runnable, every one given the same name.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class SimpleThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) { return new Thread(r, "Verbanr"); }
}
