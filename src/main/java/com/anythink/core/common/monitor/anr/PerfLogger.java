/*
 * Keeps the log tag and one volatile listener slot that private helpers set or clear. The log
 * helpers pass their message and arguments through format, so bad input never throws.
 */
package com.anythink.core.common.monitor.anr;

public final class PerfLogger {

    public interface PerfLogListener {
        void onError();

        void onEvent();
    }

    public static final String TAG = "anythink_perf";
    private static volatile PerfLogListener listener;

    private PerfLogger() {
    }

    private static void clearLogger() {
        listener = null;
    }

    private static void logDebug(String message, Object... args) {
        format(message, args);
    }

    /**
     * Returns an empty string for a null message and the message unchanged when there are no
     * arguments. Otherwise it applies String.format, and if formatting throws for any reason it
     * falls back to the raw message.
     */
    private static String format(String message, Object... args) {
        if (message == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (Throwable ignored) {
            return message;
        }
    }

    private static void setListener(PerfLogListener perfLogListener) {
        listener = perfLogListener;
    }

    private static void logInfo(String message, Object... args) {
        format(message, args);
    }
}
