/*
 * Forwards warnings and errors to Android's Log under one fixed tag, but only while the ATSDK
 * network-log debug flag is on; with the flag off every method returns without output.
 */
package unnamed;

import android.util.Log;

import com.anythink.core.api.ATSDK;

public final class AnythinkLogger {
    private static final String TAG = "anythink_lpc";

    private AnythinkLogger() {
    }

    public static void warn(String msg, Throwable t) {
        if (ATSDK.isNetworkLogDebug()) {
            Log.w(TAG, msg, t);
        }
    }

    public static void error(String msg) {
        if (ATSDK.isNetworkLogDebug()) {
            Log.e(TAG, msg);
        }
    }

    /**
     * Only reads the flag; msg itself is not written anywhere.
     */
    public static void checkNetworkLogDebug(String msg) {
        ATSDK.isNetworkLogDebug();
    }

    public static void error(String msg, Throwable t) {
        if (ATSDK.isNetworkLogDebug()) {
            Log.e(TAG, msg, t);
        }
    }

    private static boolean isDebugEnabled() {
        return ATSDK.isNetworkLogDebug();
    }
}
