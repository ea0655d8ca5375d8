/*
 * Gathers single-call static wrappers over newer Android framework APIs: ICU hour cycles,
 * back-invoked callbacks, package-manager flag objects, image reader builders and sync fences.
 * Each method only delegates, and none of them checks the running SDK level itself.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.hardware.SyncFence;
import android.icu.text.DateFormat;
import android.media.ImageReader;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class PlatformCompat {
    public static int getHourCycle12Ordinal() {
        // Returns the enum ordinal, not the hour-cycle constant, so callers compare it against the
        // other ordinal getters here.
        return DateFormat.HourCycle.HOUR_CYCLE_12.ordinal();
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static int getHourCycle23Ordinal() {
        return DateFormat.HourCycle.HOUR_CYCLE_23.ordinal();
    }

    public static PackageManager.ApplicationInfoFlags getDefaultApplicationInfoFlags() {
        // A flags value of 0 asks for no extra package-manager query flags.
        return PackageManager.ApplicationInfoFlags.of(0L);
    }

    public static int getHourCycle11Ordinal() {
        return DateFormat.HourCycle.HOUR_CYCLE_11.ordinal();
    }

    public static OnBackInvokedCallback castBackCallback(Object obj) {
        return (OnBackInvokedCallback) obj;
    }

    public static void noOp() {
    }

    public static void awaitFenceForever(SyncFence timelineSyncFence) {
        // Blocks the calling thread until the fence signals, with no timeout.
        timelineSyncFence.awaitForever();
    }

    public static void registerDefaultBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    /**
     * PRIORITY_OVERLAY puts this callback ahead of callbacks registered at default priority.
     */
    public static void registerOverlayBackCallback(OnBackInvokedDispatcher dispatcher, androidx.appcompat.app.b callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static PackageManager.ResolveInfoFlags getDefaultResolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }
}
