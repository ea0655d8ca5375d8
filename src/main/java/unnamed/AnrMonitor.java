/*
 * Sets up native ANR monitoring for an SdkConfig through one static init call on a given
 * AnrMonitor. It reuses or creates the monitor's VerbAnrHandler, publishes it as the handler's
 * static instance, then resolves and creates a dump directory. It also starts a one-time
 * background collection of a system info header. The native stack dumper is initialized first and
 * the verb monitor second; each returns 0 on success, and any other code is logged and passed to
 * Preconditions.throwIllegalState.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.aegis.verbanr.VerbAnrHandler;

import java.io.File;
import java.io.IOException;

public final class AnrMonitor {
    public static final Object LOCK = new Object();
    public static volatile AnrMonitor instance;
    public VerbAnrHandler anrHandler;
    public volatile boolean started;
    public volatile boolean initialized;

    public static void init(AnrMonitor anrMonitor, SdkConfig sdkConfig) throws IOException {
        VerbAnrHandler verbAnrHandler = anrMonitor.anrHandler;
        if (verbAnrHandler == null) {
            verbAnrHandler = new VerbAnrHandler();
            anrMonitor.anrHandler = verbAnrHandler;
            VerbAnrHandler.instance = verbAnrHandler;
        }
        verbAnrHandler.config = sdkConfig;
        Context context = sdkConfig.context;
        String dirPath = sdkConfig.name;
        // The config's name is used as the dump directory path; a null or empty name selects the
        // default folder under the app cache dir instead.
        File file = !TextUtils.isEmpty(dirPath) ? new File(dirPath) : null;
        // An existing regular file at that path is rejected with IllegalArgumentException rather
        // than used or replaced.
        if (file != null && file.isFile()) {
            throw new IllegalArgumentException(file.getCanonicalPath() + " is a file, need a dir.");
        } else {
            if (file == null && context != null) {
                file = new File(context.getCacheDir(), "tktp_anr");
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            verbAnrHandler.dumpDir = file;
            Context initContext = sdkConfig.context;
            // Collects the static system info header once, on a background thread.
            if (SysInfo.headerStarted.compareAndSet(false, true)) {
                Context applicationContext = null;
                if (initContext != null) {
                    try {
                        applicationContext = initContext.getApplicationContext();
                    } catch (Throwable ignored) {
                    }
                }
                // Falls back to the caller's context when getApplicationContext throws or returns
                // null.
                Context infoContext = applicationContext != null ? applicationContext : initContext;
                Thread thread = new Thread(new SysInfoTask(infoContext, (byte) 0), "VerbAnr-SysInfo");
                try {
                    thread.setDaemon(true);
                    thread.setPriority(1);
                    thread.start();
                } catch (Throwable startError) {
                    try {
                        ObjectUtils.log("SystemInfoCollector", "initStaticHeader() >>> start thread failed", startError);
                    } catch (Throwable ignored) {
                    }
                    // When the thread cannot start, the header is assigned directly instead of
                    // being collected.
                    SysInfo.header = "";
                }
            }
            // Verb monitoring is started only after the stack dumper has been initialized with the
            // dump directory's canonical path and returned 0.
            int initDumpStack = VerbAnrHandler.initDumpStack(verbAnrHandler.dumpDir.getCanonicalPath(), "");
            if (initDumpStack == 0) {
                ObjectUtils.logInfo("init() >>> start verb anr...");
                int initVerb = VerbAnrHandler.initVerb();
                if (initVerb == 0) {
                    String off = "OFF";
                    ObjectUtils.logFormat("init() >>> verb anr monitoring started. stackCollection=%s", sdkConfig.enabled ? "ON" : off);
                    return;
                }
                ObjectUtils.log("VerbAnrHandler", "init() >>> verb anr fail: %s", null, initVerb);
                String verbFailPrefix = "Init verb fail: ";
                Preconditions.throwIllegalState(CommonUtils.concatStringInt(verbFailPrefix, initVerb));
                return;
            }
            ObjectUtils.log("VerbAnrHandler", "init() >>> Init dump stack fail: %d", null, initDumpStack);
            Preconditions.throwIllegalState(CommonUtils.concatStringInt("Init dump stack fail: ", initDumpStack));
        }
    }
}
