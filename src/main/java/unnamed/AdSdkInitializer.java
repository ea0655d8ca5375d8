/*
 * Initializes the TopOn/AnyThink ad SDK at most once per process, under a synchronized lock. It
 * first stops several device identifiers from being uploaded and passes an InitState holder to
 * ATSDK.init. It reads result.succeeded as soon as init returns: on failure it throws, and on
 * success it forbids all shake interactions and calls ATSDK.start. The static initialized flag is
 * set only after start, so a failed or throwing attempt leaves it false and the next call tries
 * again.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.anythink.core.api.ATSDK;
import com.anythink.core.api.ATSDKGlobalSetting;

import kotlin.collections.CollectionsKt;

public final class AdSdkInitializer {
    public static boolean initialized;
    public static final AdSdkInitializer instance = new AdSdkInitializer();

    public final synchronized void initialize(Context context) {
        if (!initialized) {
            ATSDK.deniedUploadDeviceInfo("mac", "imei", "imsi", "wifi_name");
            // Network logging is on only in debuggable builds.
            ATSDK.setNetworkLogDebug((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            InitState result = new InitState();
            ATSDK.init(context.getApplicationContext(), "YOUR_APP_ID", "YOUR_APP_KEY", null, result);
            if (!result.succeeded) {
                throw new IllegalStateException("Taku initialization failed");
            } else {
                ATSDKGlobalSetting.setShakeControl(ATSDKGlobalSetting.SHAKE_TYPE.FORBID_ALL, CollectionsKt.emptyList());
                ATSDK.start();
                initialized = true;
            }
        }
    }
}
