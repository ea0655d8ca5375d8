/*
 * Keeps process-wide timing state: the uptime at class load, a last-sample time that starts at 0,
 * and a file path containing this process's ID.
 */
package unnamed;

import android.os.SystemClock;

import java.io.File;

public abstract class ProcessTiming {
    public static long lastSampleTime = 0;
    public static long startUptime = SystemClock.uptimeMillis();
    public static final File pidFile = new File(new StringBuilder(EncodedStrings.decode("L3Byb2Mv")).append(android.os.Process.myPid()).append(EncodedStrings.decode("L3N0YXQ=")).toString());
}
