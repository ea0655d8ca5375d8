package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import kotlin.jvm.functions.Function1;

/**
 * Maps an ApplicationInfo to its icon as bytes when mode is 0, and to its label for any other
 * mode.
 */
public final class AppInfoMapper implements Function1 {
    public final byte mode;
	public final PackageManager packageManager;
	
    @Override
    public final Object invoke(final Object o) {
        final byte mode = this.mode;
        final PackageManager packageManager = this.packageManager;
        final ApplicationInfo applicationInfo = (ApplicationInfo) o;
        switch (mode) {
            default: {
                // A failed label lookup, including a null label hitting toString, falls back to
                // packageName instead of propagating.
                try {
                    return packageManager.getApplicationLabel(applicationInfo).toString();
                }
                catch (Exception ex) {
                    return applicationInfo.packageName;
                }
            }
            case 0: {
                // Stays null if the icon lookup or the conversion throws, so callers must accept a
                // null result.
                byte[] iconBytes = null;
                try {
                    final Drawable applicationIcon = packageManager.getApplicationIcon(applicationInfo);
                    iconBytes = ThrowableUtils.drawableToBytes(applicationIcon);
                }
                catch (Exception ex) {
                    // icon unavailable: return null
                }
                return iconBytes;
            }
        }
    }
    
    public AppInfoMapper(final PackageManager packageManager, final byte mode) {
        this.mode = mode;
        this.packageManager = packageManager;
    }
}
