package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * Gives every thread the name it was created with, so each executor's thread can be told apart.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final String name;

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, name);
    }
}
