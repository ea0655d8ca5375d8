package com.anythink.core.common.monitor.anr;

public final class PerfLogger {

    /**
     * Callback contract for log events and errors.
     */
    public interface PerfLogListener {
        void onError();

        void onEvent();
    }

    public static final String TAG = "anythink_perf";
    /**
     * Volatile so a listener set or cleared on one thread is seen by the others.
     */
    private static volatile PerfLogListener listener;

    private PerfLogger() {
    }

    private static void clearLogger() {
        listener = null;
    }

    private static void logDebug(String str, Object... objArr) {
        format(str, objArr);
    }

    /**
     * A null format gives "". With no arguments the text is returned as-is, so '%' is not
     * interpreted. A bad format also falls back to the raw text.
     */
    private static String format(String str, Object... objArr) {
        if (str == null) {
            return "";
        }
        if (objArr == null || objArr.length == 0) {
            return str;
        }
        try {
            return String.format(str, objArr);
        } catch (Throwable ignored) {
            return str;
        }
    }

    private static void setListener(PerfLogListener perfLogListener) {
        listener = perfLogListener;
    }

    private static void logInfo(String str, Object... objArr) {
        format(str, objArr);
    }
}
