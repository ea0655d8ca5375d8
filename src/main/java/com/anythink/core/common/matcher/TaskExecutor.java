package com.anythink.core.common.matcher;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import unnamed.FastKvLogger;

/**
 * Global task execution manager for the Matcher module.
 * Responsible for lazy-initializing the default executor and
 * providing a simple way to swap in custom executors if needed.
 */
public final class TaskExecutor {

    /** Default executor, created lazily as a cached thread pool. */
    static volatile Executor executor;

    /** Optional custom executor (overrides default completely if set). */
    static volatile Executor customExecutor;

    /** Global logger, can be replaced via {@link #setLogger}. */
    static com.anythink.core.common.storage.matcher.api.LogHandler logger = new FastKvLogger();

    /**
     * Size limit, 4096 by default. To modify, call {@link #setMaxSize(int)}.
     */
    static int maxSize = 4 * 1024;

    /** Disallow instantiation — pure static utility class. */
    private TaskExecutor() {
    }

    /**
     * Returns a lazily-initialized default executor.
     * Uses double-checked locking for thread safety.
     */
    public static Executor getExecutor() {
        // executor is volatile, so the unlocked first read sees a fully built pool.
        if (executor == null) {
            synchronized (TaskExecutor.class) {
                if (executor == null) {
                    // A cached pool creates threads on demand and reuses idle ones.
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        // Ignores customExecutor; callers that want the override must use getExecutorOrDefault.
        return executor;
    }

    /**
     * Returns the custom executor if set, otherwise returns the default one.
     * This allows users to override the default executor globally.
     */
    public static Executor getExecutorOrDefault() {
        // setCustomExecutor(null) falls back to the default executor.
        if (customExecutor != null) {
            return customExecutor;
        }
        return getExecutor();
    }

    /**
     * Sets a custom executor.
     * Once set, it takes precedence over the default executor.
     */
    public static void setCustomExecutor(Executor executor) {
        TaskExecutor.customExecutor = executor;
    }

    /**
     * Replaces the logger.
     */
    public static void setLogger(com.anythink.core.common.storage.matcher.api.LogHandler logger) {
        TaskExecutor.logger = logger;
    }

    /**
     * Sets a new default executor (unless overridden by customExecutor).
     */
    public static void setExecutor(Executor executor) {
        // Passing null makes the next getExecutor call create a new cached pool.
        TaskExecutor.executor = executor;
    }

    /**
     * Sets the size limit.
     */
    private static void setMaxSize(int maxSize) {
        // Values outside 2048..65535 are ignored.
        if (maxSize < 2 * 1024 || maxSize > 65535) {
            return;
        }
        // The bounds are inclusive, so 2048 and 65535 are both accepted.
        TaskExecutor.maxSize = maxSize;
    }
}
